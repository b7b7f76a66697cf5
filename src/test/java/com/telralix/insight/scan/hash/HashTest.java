/*
 * Checks SHA1 and Hash values. A SHA1 built from a file, a string, a stream or hex text must match
 * the system sha1sum tool, and hashes must sort by their bytes as unsigned numbers. Equality needs
 * both type and bytes, while hash codes and ordering use the bytes only. MultiHash sorts its
 * members, so input order is irrelevant.
 */
package com.telralix.insight.scan.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashTest {

  @Test
  void sha1AgreesWithSha1sum(@TempDir Path dir) throws Exception {
    // Longer than the 32 KiB read buffer, with non-ASCII text.
    String text = "héllo wörld\n".repeat(5000);
    Path file = dir.resolve("data.txt");
    Files.writeString(file, text, StandardCharsets.UTF_8);
    Process p = new ProcessBuilder("sha1sum", file.toString()).start();
    // sha1sum prints 40 hex digits before the file name; taking the first 40 characters keeps only
    // the digest.
    String full = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).substring(0, 40);
    assertEquals(0, p.waitFor());
    // Here the string form of a SHA1 is the first 20 hex digits of the full digest, and building
    // one from all 40 digits gives the same result.
    String expected = full.substring(0, 20);

    SHA1 fromFile = SHA1.fromFile(file.toFile());
    assertEquals(expected, fromFile.toString());
    assertEquals(expected, SHA1.fromString(text).toString());
    assertEquals(expected, SHA1.fromStream(new ByteArrayInputStream(Files.readAllBytes(file))).toString());
    assertEquals(expected, SHA1.fromHexString(full).toString());
    // Hex parsing ignores letter case.
    assertEquals(fromFile, new SHA1(full.toUpperCase()));
    assertEquals(fromFile.hashCode(), SHA1.fromHexString(full).hashCode());
  }

  @Test
  void hashesSortAsUnsignedHexAndCompareByTypeAndBytes() {
    // Each entry is 20 hex digits; the high bit flips at byte offsets 0, 4 and 8, so a signed
    // comparison at any of them would put the entries in the wrong order.
    List<String> hex = List.of("00000000000000000000", "7fffffff000000000000", "80000000000000000000",
        "800000007fffffff0000", "80000000800000000000", "80000000800000007fff", "80000000800000008000",
        "ffffffffffffffffffff");
    List<Hash> hashes = new ArrayList<>();
    for (String h : hex) {
      hashes.add(hash(HashType.METHOD, h));
    }
    // Reversing and then swapping two entries leaves an order that sorting must fully undo.
    Collections.reverse(hashes);
    Collections.swap(hashes, 1, 5);
    Collections.sort(hashes);
    // toString is the type name, a colon, then the hex digits.
    assertEquals(hex, hashes.stream().map(h -> h.toString().substring("METHOD:".length())).toList());

    List<SHA1> sha1s = new ArrayList<>(hex.stream().map(SHA1::fromHexString).toList());
    Collections.reverse(sha1s);
    Collections.sort(sha1s);
    assertEquals(hex, sha1s.stream().map(SHA1::toString).toList());

    // Equality needs type and bytes; ordering looks at the bytes only; a SHA1 never equals a Hash.
    Hash method = hash(HashType.METHOD, hex.get(3));
    Hash field = hash(HashType.FIELD, hex.get(3));
    assertEquals(method, hash(HashType.METHOD, hex.get(3)));
    // Equal hash codes across types show that the hash code uses the bytes only.
    assertEquals(method.hashCode(), field.hashCode());
    assertNotEquals(method, field);
    // compareTo sees only the bytes, so it returns 0 even though equals is false.
    assertEquals(0, method.compareTo(field));
    assertNotEquals(SHA1.fromHexString(hex.get(3)), method);
    assertNotEquals(method, SHA1.fromHexString(hex.get(3)));

    // A MultiHash sorts its hashes, so input order does not matter, but its type does.
    MultiHash multi = new MultiHash(HashType.METHOD, hashes);
    List<Hash> shuffled = new ArrayList<>(hashes);
    Collections.swap(shuffled, 0, 7);
    MultiHash other = new MultiHash(HashType.METHOD, shuffled);
    assertEquals(multi, other);
    assertEquals(multi.hashCode(), other.hashCode());
    // getHashes returns the members sorted, matching the sorted list even though the input was
    // shuffled.
    assertEquals(hashes, List.copyOf(other.getHashes()));
    assertNotEquals(multi, new MultiHash(HashType.NOPKG_METHOD, hashes));
    // Dropping one member breaks equality.
    assertNotEquals(multi, new MultiHash(HashType.METHOD, hashes.subList(1, 8)));
    // A single Hash reports itself as its one member.
    assertEquals(List.of(method), List.copyOf(method.getHashes()));
  }

  private static Hash hash(HashType type, String hex) {
    // Turns the hex into bytes and leaves the third argument null.
    return new Hash(type, AbstractSHA1.toByteArray(hex), null);
  }
}
