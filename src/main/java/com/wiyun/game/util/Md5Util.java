/*
 * Computes MD5 digests of byte arrays, or of strings after UTF-8 encoding, returning raw bytes or
 * text from HexUtil. A fresh MessageDigest is fetched on every call, so calls share no digest
 * state.
 */
package com.wiyun.game.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
  public static byte[] digest(String string) {
    return digest(CharsetUtil.toBytesWithCharset(string, "UTF-8"));
  }

  public static byte[] digest(byte[] bytes) {
    return getMessageDigest("MD5").digest(bytes);
  }

  public static String hexDigest(String string) {
    return HexUtil.toHexString(digest(string));
  }

  public static String hexDigest(byte[] bytes) {
    return HexUtil.toHexString(digest(bytes));
  }

  private static MessageDigest getMessageDigest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    }
  }
}
