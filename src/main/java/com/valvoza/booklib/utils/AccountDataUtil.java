/*
 * Answers account, mailbox, device and app-version questions by delegating to the email provider
 * classes, all through the Context given at construction. getMainEmailAddress combines
 * getAllAccounts with getEmailAddressByAccountId, and getMailboxIdByType builds on
 * getAllMailMailboxId. The device id is fetched once and then kept in a field for later calls.
 */
package com.valvoza.booklib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.primitives.Longs;
import com.valvoza.booklib.data.AccountType;
import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.provider.Account;
import com.valvoza.emailcommon.provider.Mailbox;
import com.valvoza.emailcommon.utility.Utility;

import java.io.IOException;
import java.util.Collection;

public class AccountDataUtil implements IAccountDataUtil {
  /**
   * Null means the id has not been fetched yet; once set, later calls return it without asking
   * Device again.
   */
  private String mMailWiseId;
  private Context mContext;

  public AccountDataUtil(Context context) {
    mContext = context;
  }

  @Override
  public Collection<Long> getAllAccounts() {
    long[] accountIds = Account.getAllAccountIds(mContext);
    return Longs.asList(accountIds);
  }

  @Override
  public AccountType getAccountType(long accountId) {

    // Gmail is checked before the protocol, so a Gmail account reports Gmail even when its
    // protocol string is "imap" or "eas".
    String protocol = Account.getProtocol(mContext, accountId);
    boolean isGmail = Utility.isGmailAccount(mContext, accountId);
    if (isGmail) {
      return AccountType.Gmail;
    }else if ("eas".equals(protocol)) {
      return AccountType.Exchange;
    }else if ("imap".equals(protocol)) {
      return AccountType.Imap;
    }else{
      return AccountType.Unknown;
    }
  }

  @Override
  public boolean isOAuthAccount(long accountId) {
    return Utility.isOAuthAccount(mContext, accountId);
  }

  @Override
  public long getAllMailMailboxId(long accountId) {
    // 10 is the "all mail" mailbox type
    return Mailbox.findMailboxOfType(mContext, accountId, 10);
  }

  @Override
  public String getEmailAddressByAccountId(long accountId) {
    // The provider lookup takes the account id as a string.
    return Account.getAddress(mContext, String.valueOf(accountId));
  }

  @Override
  public String getMainEmailAddress() {
    Collection<Long> ids = getAllAccounts();
    // Uses the first id in the order getAllAccountIds returned them; with no accounts the result
    // is an empty string, not null.
    return ids.isEmpty() ? "" : getEmailAddressByAccountId(ids.iterator().next());
  }

  @Override
  public String getMailWiseId() {
    if(mMailWiseId==null){
      try {
        mMailWiseId = Device.getDeviceId(mContext);
      }
      catch(IOException e) {
        // The fallback is cached too, so a failed lookup is not retried on later calls.
        mMailWiseId = "Undefined";
      }
    }
    return mMailWiseId;
  }
  @Override
  public String getAppVersion() {
    try {
      return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),0).versionName;
    }
    catch(PackageManager.NameNotFoundException e) {
      return "Unknown";
    }
  }

  @Override
  public long getMailboxIdByType(long accountId, AccountType accountType) {
    // Only Gmail has a mailbox here; every other type, Unknown included, gets NO_MAILBOX (-1).
    switch(accountType){
      case Gmail:
        return getAllMailMailboxId(accountId);
      default:
        break;
    }
    return CommonConstants.NO_MAILBOX;
  }

}
