/*
 * Sentinel ids meaning no account or no mailbox, both -1.
 */
package com.valvoza.booklib.utils;

public class CommonConstants {
  public static final long NO_ACCOUNT = -1;
  public static final long NO_MAILBOX = -1;
}
