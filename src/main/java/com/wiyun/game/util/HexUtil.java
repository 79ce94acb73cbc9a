/*
 * Each byte becomes two characters looked up in DIGITS; the 0xf mask drops the sign bits the shift
 * carries in, so byte -1 gives "ff".
 */
package com.wiyun.game.util;

public final class HexUtil {
  private static final char[] DIGITS = "0123456789abcdef".toCharArray();

  /**
   * Two lowercase hex digits a byte, high nibble first.
   */
  public static String toHexString(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
      chars[2 * i + 1] = DIGITS[bytes[i] & 0xf];
    }
    return new String(chars);
  }
}
