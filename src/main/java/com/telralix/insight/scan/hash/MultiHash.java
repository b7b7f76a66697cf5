/*
 * Bundles several Hash values of one HashType into a single matchable. The constructor stores them
 * as a sorted, read-only list, so equality and hashing do not depend on the order the caller
 * supplied.
 */
package com.telralix.insight.scan.hash;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MultiHash implements IMatchable
{

  private final Collection<Hash> hashes;

  private final HashType type;

  public MultiHash( final HashType type, final Collection<Hash> hashes )
  {
    this.type = type;

    // The caller's collection is copied before sorting. Sorting uses Hash.compareTo, which
    // compares only the SHA-1 part, so equal input sets always give equal lists.
    ArrayList<Hash> sortedHashes = new ArrayList<>( hashes );
    Collections.sort( sortedHashes );

    this.hashes = Collections.unmodifiableList( sortedHashes );
  }

  @Override
  public Collection<Hash> getHashes( )
  {
    return hashes;
  }

  @Override
  public HashType getType( )
  {
    return type;
  }

  @Override
  public int hashCode( )
  {
    // The type is left out here. This still keeps the equals contract, because equal objects also
    // have equal hash lists.
    return hashes.hashCode( );
  }

  @Override
  public boolean equals( final Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( !( obj instanceof MultiHash other ))
    {
      return false;
    }
    return type.equals(other.type) && hashes.equals(other.hashes);
  }

  @Override
  public String toString( )
  {
    return "MULTIHASH " + hashes.toString( );
  }

}
