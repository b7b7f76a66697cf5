/*
 * Compiles small Java sources with the system compiler and feeds the class bytes to
 * DefaultDigester, which returns a map from each requested HashType to a value. The tests check
 * which hashes change when only a method body or only the package changes. They also check that a
 * changed class-file version keeps member hashes, that non-class or unparsable input keeps only
 * the content hash, and that only the requested types appear as keys.
 */
package com.telralix.insight.scan.hash.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;
import com.telralix.insight.scan.hash.MultiHash;
import com.telralix.insight.scan.hash.SHA1;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultDigesterTest {

  /**
   * Takes two placeholders, the package and a constant added in m, so changing the constant alters
   * one method body and changing the package moves the class.
   */
  private static final String SOURCE =
      "package %s; public class A { private int f; public int m() { return f + %d; } public int n() { return 7; } }";

  @TempDir
  Path dir;

  private final DefaultDigester digester = new DefaultDigester(new JavaDigester());

  @Test
  void digestsClassFiles() throws Exception {
    byte[] original = compile("p1", "A", SOURCE.formatted("p1", 1));
    Map<HashType, IMatchable> base = digest(original, "A.class", EnumSet.allOf(HashType.class));
    for (HashType type : HashType.values()) {
      assertNotNull(base.get(type), type.name());
    }
    // The content hash is the SHA-1 of the raw class bytes.
    assertEquals("CONTENT:" + SHA1.fromBytes(original), base.get(HashType.CONTENT).toString());
    // Digesting the same bytes again gives an equal map, so the result is repeatable.
    assertEquals(base, digest(original, "A.class", EnumSet.allOf(HashType.class)));

    // Only the body of m() differs.
    Map<HashType, IMatchable> changed =
        digest(compile("p1", "A", SOURCE.formatted("p1", 2)), "A.class", EnumSet.allOf(HashType.class));
    // The new constant changes the code, so the whole-bytecode and method hashes differ while the
    // declaration-level hashes stay the same.
    for (HashType type : EnumSet.of(HashType.BYTECODE, HashType.NOPKG_BYTECODE, HashType.METHOD)) {
      assertNotEquals(base.get(type), changed.get(type), type.name());
    }
    for (HashType type : EnumSet.of(HashType.SIGNATURE, HashType.TYPE, HashType.FIELD, HashType.METHOD_SIGNATURE)) {
      assertEquals(base.get(type), changed.get(type), type.name());
    }
    Set<Hash> kept = new HashSet<>(base.get(HashType.METHOD).getHashes());
    // Three members: m, n and the constructor javac adds to a class that declares none.
    assertEquals(3, kept.size());
    kept.retainAll(changed.get(HashType.METHOD).getHashes());
    // After the change only n and the constructor still match, since m's hash is new.
    assertEquals(2, kept.size());

    // The same class in another package.
    Map<HashType, IMatchable> moved =
        digest(compile("p2", "A", SOURCE.formatted("p2", 1)), "A.class", EnumSet.allOf(HashType.class));
    for (HashType type : HashType.values()) {
      // Hashes named NOPKG_ leave out the package, so they match across p1 and p2 while TYPE does
      // not.
      if (type.name().startsWith("NOPKG_")) {
        assertEquals(base.get(type), moved.get(type), type.name());
      }
    }
    assertNotEquals(base.get(HashType.TYPE), moved.get(HashType.TYPE));

    // Only what was asked for is computed.
    assertEquals(Set.of(HashType.TYPE), digest(original, "A.class", EnumSet.of(HashType.TYPE)).keySet());
  }

  @Test
  void hashesAClassOfJava22AsTheClassItCameFrom() throws Exception {
    byte[] original = compile("p1", "A", SOURCE.formatted("p1", 1));
    byte[] java22 = original.clone();
    // Bytes 6 and 7 of a class file hold the major version in the standard class file format; this
    // overwrites it with a newer one.
    java22[6] = 0;
    java22[7] = 66;
    Map<HashType, IMatchable> base = digest(original, "A.class", JavaDigester.SUPPORTED_HASH_TYPES);
    Map<HashType, IMatchable> hashes = digest(java22, "A.class", JavaDigester.SUPPORTED_HASH_TYPES);
    assertFalse(hashes.containsValue(null), hashes.toString());
    // Member hashes are written into a class of a fixed version; whole-class hashes keep the class's own version.
    for (HashType type : JavaDigester.SUPPORTED_HASH_TYPES) {
      // Worked case: for a MultiHash such as METHOD the expected value is true, so the hashes must
      // be equal; for a whole-class hash it is false, so they must differ.
      assertEquals(base.get(type) instanceof MultiHash, base.get(type).equals(hashes.get(type)), type.name());
    }
  }

  @Test
  void keepsContentWhenNotAClassOrUnparsable() throws Exception {
    byte[] original = compile("p1", "A", SOURCE.formatted("p1", 1));
    // Ten bytes named garbage, too short for the digester to parse as a class.
    byte[] garbage = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 52, 0, 9};
    // A .txt name, an upper-case .CLASS name and unparsable bytes all take the non-class path.
    for (Map<HashType, IMatchable> digests : List.of(
        digest(original, "A.txt", EnumSet.allOf(HashType.class)),
        digest(original, "A.CLASS", EnumSet.allOf(HashType.class)),
        digest(garbage, "Bad.class", EnumSet.allOf(HashType.class)))) {
      // Every requested type stays a key, even where its value is null.
      assertEquals(EnumSet.allOf(HashType.class), digests.keySet());
      assertNotNull(digests.get(HashType.CONTENT));
      for (HashType type : JavaDigester.SUPPORTED_HASH_TYPES) {
        assertNull(digests.get(type), type.name());
      }
    }
  }

  @Test
  void interfaceWithoutCodeHasNoSignatureHash() throws Exception {
    // An interface with a constant and one abstract method has no method code, so no SIGNATURE
    // hash is produced.
    byte[] bytes = compile("p1", "I", "package p1; public interface I { int F = 1; void x(); }");
    Map<HashType, IMatchable> digests = digest(bytes, "I.class", EnumSet.allOf(HashType.class));
    assertNull(digests.get(HashType.SIGNATURE));
    assertNull(digests.get(HashType.NOPKG_SIGNATURE));
    assertNotNull(digests.get(HashType.TYPE));
    assertNotNull(digests.get(HashType.BYTECODE));
    // The single member is x, since an interface gets no constructor.
    assertEquals(1, digests.get(HashType.METHOD_SIGNATURE).getHashes().size());
  }

  private Map<HashType, IMatchable> digest(byte[] data, String name, Set<HashType> types) throws Exception {
    // The name passed along decides whether the bytes are treated as a class.
    return digester.digest(new ByteArrayInputStream(data), name, types);
  }

  private byte[] compile(String pkg, String name, String source) throws Exception {
    // Each compile gets its own folders, so two classes named A in different packages never mix.
    Path src = Files.createTempDirectory(dir, "src").resolve(name + ".java");
    Files.writeString(src, source);
    Path out = Files.createTempDirectory(dir, "out");
    // Exit code 0 means javac succeeded; the class file is written under a folder named after the
    // package.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.toString()));
    return Files.readAllBytes(out.resolve(pkg).resolve(name + ".class"));
  }
}
