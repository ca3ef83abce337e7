package com.valvoza.booklib.utils;

import java.util.Locale;

public class UriUtils {

  /**
   * Returns the HLL account Uri
   */
  public static String getAccountUri(long accountId, long mailboxId) {
    // Locale.US keeps ASCII digits on any device; e.g. account 3, mailbox 12 gives "3_12".
    return String.format(Locale.US, "%d_%d", accountId, mailboxId);
  }

  /**
   * Returns the 3 part uri of the email account.
   */
  public static String getEmailUri(long accountId, long mailboxId, String messageId) {
    // E.g. "3_12_abc"; a messageId containing "_" makes the parsers below see more than three
    // parts and reject the uri.
    return String.format(Locale.US, "%d_%d_%s", accountId, mailboxId, messageId);
  }

  /**
   * Returns the email message id from an email Uri/id
   */
  public static String getEmailIdFromUri(String emailUri) {
    String[] split = emailUri.split("_");
    // Exactly three parts; two-part uris, including getOldEmailUri output, are rejected.
    if (split.length != 3) {
      throw new IllegalArgumentException("invalid emailUri: " + emailUri);
    }

    return split[2];
  }

  /**
   * Returns the account id from uri
   */
  public static long getAccountIdFromUri(String uri) {
    String[] split = uri.split("_");
    if (split.length != 3) {
      throw new IllegalArgumentException("invalid uri: " + uri);
    }

    // Throws NumberFormatException when the first part is not a decimal long.
    return Long.parseLong(split[0]);
  }

  public static String getOldEmailUri(long accountId, String messageId) {
    return String.format(Locale.US, "%d_%s", accountId, messageId);
  }
}
