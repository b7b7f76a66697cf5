package com.telralix.insight.scan.hash;

import java.util.Collection;
import java.util.Collections;

public class Hash extends AbstractSHA1 implements IMatchable, Comparable<Hash>
{

  private final HashType type;

  private final byte[] extras;

  /**
   * Creates a new hash from the specified SHA-1 and type.
   *
   * @param type  hash type this Hash instance
   * @param bytes The hash, must not be {@code null}.
   * @param extras The extras stats accompanying the hash, may be {@code null}
   */
  public Hash( final HashType type, final byte[] bytes, final byte[] extras )
  {
    super(bytes);

    this.type = type;

    // The caller's array is copied, so later changes to it do not alter this hash.
    this.extras = (extras != null) ? extras.clone( ) : null;
  }

  /**
   * Creates a new hash type from the given SHA-1.
   *
   * @param type  hash type this Hash instance
   * @param sha1 The hash, must not be {@code null}.
   */
  public Hash( final HashType type, final AbstractSHA1 sha1 )
  {
    super( sha1 );

    this.type = type;

    this.extras = null;
  }

  @Override
  public boolean equals( final Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( !( obj instanceof  Hash other ))
    {
      return false;
    }
    // Both the type and the SHA-1 must match, so the same digest under two types is unequal.
    return type.equals(other.type) && equalsSHA1(this, other);
  }

  @Override
  public String toString( )
  {
    return type + ":" + super.toString( );
  }

  @Override
  public HashType getType( )
  {
    return type;
  }

  /**
   * @return The extras stats accompanying the hash if any
   */
  public byte[] getExtraStats( )
  {
    return extras;
  }

  @Override
  public Collection<Hash> getHashes( )
  {
    // A single hash matches as a one-element collection, so callers can treat it like a MultiHash.
    return Collections.singleton( this );
  }

  @Override
  public int compareTo(final Hash o) {
    // Ordering uses only the SHA-1 bytes and ignores the type, so this can return 0 for hashes
    // that equals() treats as different.
    return super.compareTo(o);
  }
}
