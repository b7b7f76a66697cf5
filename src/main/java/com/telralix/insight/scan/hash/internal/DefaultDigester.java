/*
 * Hashes a stream in one read pass. The full byte content is SHA-1 digested as CONTENT. For
 * ".class" files it also buffers the bytes and hands them to JavaDigester for class-structure
 * hashes. The caller's requested types become the keys of the result map, and a type with no hash
 * computed keeps a null value.
 */
package com.telralix.insight.scan.hash.internal;

import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link Digester}.
 */
@Named
@Singleton
public class DefaultDigester implements Digester {

  private final Logger log;

  private final JavaDigester javaDigester;

  @Inject
  public DefaultDigester(final JavaDigester javaDigester) {
    this(javaDigester, LoggerFactory.getLogger(DefaultDigester.class));
  }

  public DefaultDigester(final JavaDigester javaDigester, final Logger log) {
    this.javaDigester = javaDigester;
    this.log = log;
  }

  @Override
  public Map<HashType, IMatchable> digest(InputStream data, String filename, Set<HashType> types) throws Exception {
    // An EnumMap is pre-filled with null for each requested type. The private digest and
    // JavaDigester treat containsKey as "this type was requested".
    Map<HashType, IMatchable> digests = new EnumMap<>(HashType.class);
    for (HashType type : types) {
      digests.put(type, null);
    }
    digest(digests, data, filename);
    return digests;
  }

  private void digest(Map<HashType, IMatchable> digests, InputStream data, String filename) throws Exception {
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    // Wrapping the stream means every byte that read consumes also updates sha1.
    data = new DigestInputStream(data, sha1);

    ByteArrayOutputStream bytes = null;
    // Bytes are buffered only when JavaDigester has a requested type to compute. Otherwise read
    // just drains the stream.
    if (isJavaClassFile(filename) && isJavaHashingEnabled(digests.keySet())) {
      bytes = new ByteArrayOutputStream();
    }

    read(data, bytes);

    if (digests.containsKey(HashType.CONTENT)) {
      // sha1.digest() is valid only here, after read has reached end of stream.
      Hash hash = new Hash(HashType.CONTENT, sha1.digest(), null);
      digests.put(hash.getType(), hash);
    }

    // An empty class file skips JavaDigester.
    if (bytes != null && bytes.size() > 0) {
      try {
        // getBytes returns the whole backing array, which can be longer than the data, so size()
        // bounds the valid range.
        javaDigester.digest(digests, bytes.getBytes(), 0, bytes.size());
      }
      catch (Exception e) {
        // A class that fails to parse is logged and skipped, and the CONTENT hash already stored
        // is still returned.
        log.error("Could not parse class file {}", filename, e);
      }
    }
  }

  private boolean isJavaClassFile(String filename) {
    return filename.endsWith(".class");
  }

  private boolean isJavaHashingEnabled(Set<HashType> types) {
    for (HashType type : JavaDigester.SUPPORTED_HASH_TYPES) {
      if (types.contains(type)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads until end of stream. A null out simply discards the bytes.
   */
  private static void read(InputStream in, OutputStream out) throws IOException {
    byte[] data = new byte[8192 * 4];

    for (int read; ( read = in.read( data ) ) >= 0; ) {
      if (out != null) {
        out.write(data, 0, read);
      }
    }
  }

  private static class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
    public ByteArrayOutputStream() {
      super(64 * 1024);
    }

    public byte[] getBytes() {
      // Returns the internal array without copying. Only the first size() bytes hold data.
      return buf;
    }
  }

}
