/*
 * Lists the hash kinds a Digester can be asked for and reports back; every IMatchable names
 * exactly one of them as its type.
 */
package com.telralix.insight.scan.hash;

/**
 * The kinds of hashes a {@link Digester} computes. The NOPKG_ ones are taken from a class with the packages taken
 * out of every type name.
 */
public enum HashType {
  CONTENT,
  BYTECODE,
  SIGNATURE,
  TYPE,
  FIELD,
  METHOD,
  METHOD_SIGNATURE,
  NOPKG_BYTECODE,
  NOPKG_SIGNATURE,
  NOPKG_TYPE,
  NOPKG_FIELD,
  NOPKG_METHOD,
  NOPKG_METHOD_SIGNATURE
}
