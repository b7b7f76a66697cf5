/*
 * Stores a SHA-1 digest truncated to its first 10 bytes, packed into two ints and a short, so that
 * subclasses get cheap equality, hashing, ordering and hex printing. Bytes are read big-endian,
 * and every comparison and printout treats the words as unsigned. This keeps the order and text in
 * line with the hex of the original bytes.
 */
package com.telralix.insight.scan.hash;

import java.io.Serializable;
import java.util.HexFormat;

/**
 * The base of the SHA-1 based hashes. It holds the first 10 bytes of a SHA-1 digest as three big-endian words.
 */
public abstract class AbstractSHA1 implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int w1;

  private final int w2;

  private final short w3;

  protected AbstractSHA1(final byte[] hash) {
    this(hash, 0);
  }

  protected AbstractSHA1(final byte[] hash, final int offset) {
    // Needs at least offset + 10 bytes. Bytes 8 and 9, for example 0xab and 0xcd, form w3 =
    // 0xabcd.
    this(word(hash, offset), word(hash, offset + 4), (short) ((hash[offset + 8] & 0xff) << 8 | hash[offset + 9] & 0xff));
  }

  protected AbstractSHA1(final int w1, final int w2, final short w3) {
    this.w1 = w1;
    this.w2 = w2;
    this.w3 = w3;
  }

  protected AbstractSHA1(final AbstractSHA1 sha1) {
    this(sha1.w1, sha1.w2, sha1.w3);
  }

  private static int word(final byte[] hash, final int offset) {
    // The & 0xff stops a negative byte from sign-extending over the higher bits. Bytes 12 34 56 78
    // give 0x12345678.
    return (hash[offset] & 0xff) << 24 | (hash[offset + 1] & 0xff) << 16 | (hash[offset + 2] & 0xff) << 8
        | hash[offset + 3] & 0xff;
  }

  /**
   * @param hex hex digits, two per byte
   * @return the bytes the digits stand for
   */
  public static byte[] toByteArray(final String hex) {
    return HexFormat.of().parseHex(hex);
  }

  protected static boolean equalsSHA1(final AbstractSHA1 a, final AbstractSHA1 b) {
    return a.w1 == b.w1 && a.w2 == b.w2 && a.w3 == b.w3;
  }

  @Override
  public int hashCode() {
    // Only w1 is used; it agrees with equalsSHA1 because equal values always share w1.
    return w1;
  }

  /**
   * Compares the words as unsigned numbers, so the order is that of the hex strings.
   */
  protected int compareTo(final AbstractSHA1 o) {
    // Unsigned comparison ranks 0x80000000 above 0x7fffffff, just as the hex string "80…" sorts
    // after "7f…".
    int result = Integer.compareUnsigned(w1, o.w1);
    if (result == 0) {
      result = Integer.compareUnsigned(w2, o.w2);
    }
    if (result == 0) {
      result = Integer.compare(w3 & 0xffff, o.w3 & 0xffff);
    }
    return result;
  }

  @Override
  public String toString() {
    // The mask keeps a negative w3 such as (short) 0xabcd as four digits, abcd, so the text is
    // always 20 hex digits.
    return String.format("%08x%08x%04x", w1, w2, w3 & 0xffff);
  }
}
