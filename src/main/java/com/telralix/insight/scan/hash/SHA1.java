package com.telralix.insight.scan.hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-1 hash that can be created from various sources.
 */
public class SHA1 extends AbstractSHA1 implements Serializable, Comparable<SHA1> {

  private static final long serialVersionUID = -1078726529010882761L;

  /**
   * Creates a new hash from the specified hash bytes.
   *
   * @param hash The hash, must not be {@code null}.
   */
  public SHA1( final byte[] hash )
  {
    super( hash );
  }

  /**
   * Creates a new hash from the specified hash bytes.
   *
   * @param hash The hash, must not be {@code null}.
   * @param offset The offset into the hash array, must be non-negative.
   */
  public SHA1( final byte[] hash, final int offset ) {
    super(hash, offset);
  }

  /**
   * Creates a new hash from the specified SHA-1 words
   *
   * @param w1 SHA-1 word 1
   * @param w2 SHA-1 word 2
   * @param w3 SHA-1 word 3
   */
  public SHA1(final int w1, final int w2, final short w3) {
    super(w1,w2,w3);
  }

  /**
   * @param sha1 The SHA1
   */
  public SHA1( final AbstractSHA1 sha1 )
  {
    super(sha1);
  }

  /**
   * Creates a new SHA1 hash from the specified SHA1 bytes.
   * @param sha1bytes well-formed hex encoded SHA1 bytes.
   */
  public SHA1( final String sha1bytes )
  {
    this(toByteArray(sha1bytes) );
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SHA1)) {
      return false;
    }
    // Only SHA1 instances can be equal here, so a Hash with the same bytes is never equal to a
    // SHA1.
    return equalsSHA1(this, (AbstractSHA1) obj);
  }

  @Override
  public int compareTo(final SHA1 o) {
    return super.compareTo(o);
  }

  public static SHA1 fromHexString( final String s )
  {
    return new SHA1( toByteArray( s ), 0 );
  }

  public static SHA1 fromString( final String string )
  {
    // This digests the UTF-8 bytes of the text and does not parse hex. For example, "abc" hashes
    // three bytes. Use fromHexString for hex input.
    return fromBytes( string.getBytes( StandardCharsets.UTF_8 ) );
  }

  public static SHA1 fromBytes( final byte[] bytes )
  {
    return new SHA1( getSHA1().digest( bytes ) );
  }

  public static SHA1 fromStream( final InputStream stream )
      throws IOException
  {
    MessageDigest sha1 = getSHA1();

    // The read buffer is 32 KiB.
    final byte[] buffer = new byte[8192 * 4];
    int n;
    // The stream is read until -1 and is not closed here; fromFile closes the stream it opens.
    while ((n = stream.read( buffer )) >= 0) {
      sha1.update( buffer, 0, n );
    }

    return new SHA1( sha1.digest() );
  }

  public static SHA1 fromFile( final File file )
      throws IOException
  {
    try ( final InputStream is = new FileInputStream( file ) )
    {
      return fromStream( is );
    }
  }

  private static MessageDigest getSHA1()
  {
    try
    {
      // A new instance is created per call because MessageDigest is not thread-safe. Every Java
      // platform must support SHA-1.
      return MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException( e );
    }
  }


}
