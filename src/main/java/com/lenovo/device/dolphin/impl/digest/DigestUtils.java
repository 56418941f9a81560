/*
 * Computes MD5 or other named message digests over byte arrays or whole input streams. Stream
 * hashing runs through updateDigest, which feeds the stream into a digest chunk by chunk, after
 * which digestStream finishes the digest.
 */
package com.lenovo.device.dolphin.impl.digest;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

  private static byte[] digestStream(MessageDigest digest, InputStream data)
      throws IOException {
    return updateDigest(digest, data).digest();
  }

  public static MessageDigest newDigest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      // An unknown algorithm name surfaces as an unchecked IllegalArgumentException, so callers
      // need not handle the checked exception.
      throw new IllegalArgumentException(e);
    }
  }

  public static MessageDigest newMd5Digest() {
    return newDigest("MD5");
  }

  public static byte[] md5OfBytes(byte[] data) {
    return newMd5Digest().digest(data);
  }

  public static byte[] md5OfStream(InputStream data) throws IOException {
    return digestStream(newMd5Digest(), data);
  }

  public static MessageDigest updateDigest(MessageDigest digest, InputStream data)
      throws IOException {
    byte[] buffer = new byte[1024];
    int read = data.read(buffer, 0, buffer.length);

    // Reads until the stream reports -1; the stream is left open for the caller to close.
    while (read > -1) {
      digest.update(buffer, 0, read);
      read = data.read(buffer, 0, buffer.length);
    }

    return digest;
  }

}
