package com.valvoza.booklib.utils;

import com.valvoza.booklib.data.AccountType;

import java.util.Collection;

/**
 * Account queries keyed by the long ids that getAllAccounts returns; CommonConstants holds the -1
 * sentinels.
 */
public interface IAccountDataUtil {
  Collection<Long> getAllAccounts();

  AccountType getAccountType(long accountId);

  String getEmailAddressByAccountId(long accountId);

  String getMainEmailAddress();

  boolean isOAuthAccount(long accountId);

  long getAllMailMailboxId(long accountId);

  String getMailWiseId();

  String getAppVersion();

  /**
   * Return mailbox Id by type for account.
   * @param accountId account Id
   * @param accountType account type
   * @return mailbox id  or {@link CommonConstants#NO_MAILBOX} if fail
   */
  long getMailboxIdByType(long accountId, AccountType accountType);

}
