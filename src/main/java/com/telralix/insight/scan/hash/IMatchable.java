/*
 * Lets callers read a single hash and a group of hashes in the same way, through one collection
 * that shares one type.
 */
package com.telralix.insight.scan.hash;

import java.util.Collection;

/**
 * A hash result: one {@link Hash} or several of the same type.
 */
public interface IMatchable {

  HashType getType();

  Collection<Hash> getHashes();
}
