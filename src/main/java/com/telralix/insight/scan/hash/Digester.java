package com.telralix.insight.scan.hash;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Computes hashes of a file's content.
 */
public interface Digester {

  /**
   * @param data the file's content, read to its end and not closed
   * @param filename the file's name, which decides whether class hashes are taken
   * @param types the hash types wanted
   * @return every wanted type, with {@code null} where no hash could be made
   */
  Map<HashType, IMatchable> digest(InputStream data, String filename, Set<HashType> types) throws Exception;
}
