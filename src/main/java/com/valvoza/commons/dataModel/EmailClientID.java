package com.valvoza.commons.dataModel;

/**
 * Information on the clint from which the email was draftedt
 * 
 */
public enum EmailClientID {
  /**
   * UNKNOWN stands for any client not listed here.
   */
  UNKNOWN, GMAIL_WEB, IPHONE_STANDARD, GMAIL_ANDROID, ANDROID_STANDARD
}
