/*
 * Hashes a string with MD5 and returns the digest as lowercase hex.
 */
package com.valvoza.booklib.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashing helpers, returning the digest as a hex string.
 */
public class HashUtils {

  public static String getHash(String str) {
    return getHash(str, new StringBuilder());
  }

  /**
   * The builder is cleared first and then reused, so callers can pass one in to avoid allocating a
   * new builder per hash.
   */
  public static String getHash(String str, StringBuilder sb) {
    try {
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so non-ASCII input can hash differently across
      // platforms.
      digest.update(str.getBytes());
      byte messageDigest[] = digest.digest();

      sb.setLength(0);
      // Create Hex String
      for (int i = 0; i < messageDigest.length; i++) {
        // Setting bit 0x100 forces three hex digits, and substring drops the leading 1: byte 0x0A
        // becomes 0x10A, then "10a", then "0a".
        sb.append(Integer.toHexString((messageDigest[i] & 0xFF) | 0x100).substring(1, 3));
      }
      return sb.toString();
    }
    catch (NoSuchAlgorithmException e) { // should not happen
      e.printStackTrace();
    }
    return "**Error**";
  }

}
