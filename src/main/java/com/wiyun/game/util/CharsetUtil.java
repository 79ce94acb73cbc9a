/*
 * Converts between strings and bytes in a named charset, passing null through as null. An
 * unsupported charset name becomes an unchecked IllegalStateException whose message is the charset
 * name followed by the original exception.
 */
package com.wiyun.game.util;

import java.io.UnsupportedEncodingException;

public final class CharsetUtil {
  private static IllegalStateException wrapEncodingException(String charset, UnsupportedEncodingException e) {
    return new IllegalStateException(charset + ": " + e);
  }

  public static String toStringWithCharset(byte[] bytes, String charset) {
    try {
      return bytes == null ? null : new String(bytes, charset);
    } catch (UnsupportedEncodingException e) {
      throw wrapEncodingException(charset, e);
    }
  }

  public static byte[] toBytesWithCharset(String string, String charset) {
    try {
      return string == null ? null : string.getBytes(charset);
    } catch (UnsupportedEncodingException e) {
      throw wrapEncodingException(charset, e);
    }
  }
}
