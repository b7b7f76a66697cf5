package com.telralix.insight.scan.hash.internal;

import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;
import com.telralix.insight.scan.hash.MultiHash;
import com.telralix.insight.scan.hash.internal.asm.AsmClassFactory;
import com.telralix.insight.scan.hash.internal.asm.AsmClassNode;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

@Named
@Singleton
public class JavaDigester {

  public static final Set<HashType> SUPPORTED_HASH_TYPES;

  static {
    // DefaultDigester checks this set to decide whether to buffer class bytes at all.
    Set<HashType> hashTypes = EnumSet.of(
        HashType.BYTECODE, HashType.SIGNATURE,
        HashType.NOPKG_BYTECODE, HashType.NOPKG_SIGNATURE,
        HashType.TYPE, HashType.FIELD, HashType.METHOD, HashType.METHOD_SIGNATURE,
        HashType.NOPKG_TYPE, HashType.NOPKG_FIELD, HashType.NOPKG_METHOD, HashType.NOPKG_METHOD_SIGNATURE);
    SUPPORTED_HASH_TYPES = Collections.unmodifiableSet(hashTypes);
  }

  /**
   * Computes the hashes of a Java Class and stores results in the digests map.
   *
   * @param digests A map that is populated with any supported hashes.
   * @param data The Java Class payload.
   * @param offset The offset of the first byte to read, must be non-negative.
   * @param length The number of bytes to read, must be non-negative.
   * @throws Exception If the class data could not be processed.
   */
  public void digest(Map<HashType, IMatchable> digests, byte[] data, int offset, int length) throws Exception {

    // An EnumMap is used, so the MultiHash entries are added in enum order.
    Map<HashType, Set<Hash>> hashes = new EnumMap<>(HashType.class);

    /*
     * The class node is progressively reduced (method bodies, then members) so that each hash type is taken from
     * the matching level of detail. The same sequence is then repeated on a relocation node for the NOPKG variants.
     */
    AsmClassNode n = AsmClassFactory.newClassNode(data, offset, length);

    // The result is recorded here because the node is altered below.
    boolean hasBytecode = n.hasBytecode();

    if (digests.containsKey(HashType.BYTECODE)) {
      // BYTECODE and METHOD must be taken before stripMethodBodies(). Moving them later would hash
      // the reduced node.
      addHash(digests, n.getClassHash(HashType.BYTECODE));
    }

    if (digests.containsKey(HashType.METHOD)) {
      hashes.put(HashType.METHOD, n.getMethodHashes(HashType.METHOD));
    }

    n.stripMethodBodies();

    // The signature hash is only taken for classes that had bytecode before stripping.
    if (hasBytecode && digests.containsKey(HashType.SIGNATURE)) {
      addHash(digests, n.getClassHash(HashType.SIGNATURE));
    }

    // FIELD and METHOD_SIGNATURE come after body stripping but before stripMembers().
    if (digests.containsKey(HashType.FIELD)) {
      hashes.put(HashType.FIELD, n.getFieldHashes(HashType.FIELD));
    }

    if (digests.containsKey(HashType.METHOD_SIGNATURE)) {
      hashes.put(HashType.METHOD_SIGNATURE, n.getMethodHashes(HashType.METHOD_SIGNATURE));
    }

    n.stripMembers();

    if (digests.containsKey(HashType.TYPE)) {
      // TYPE is taken last, from the node without members.
      addHash(digests, n.getClassHash(HashType.TYPE));
    }

    // A fresh node is parsed from the same bytes because the first one was stripped. The NOPKG
    // steps repeat the same order on it.
    n = AsmClassFactory.newRelocationClassNode(data, offset, length);

    hasBytecode = n.hasBytecode();

    if (digests.containsKey(HashType.NOPKG_BYTECODE)) {
      addHash(digests, n.getClassHash(HashType.NOPKG_BYTECODE));
    }

    if (digests.containsKey(HashType.NOPKG_METHOD)) {
      hashes.put(HashType.NOPKG_METHOD, n.getMethodHashes(HashType.NOPKG_METHOD));
    }

    n.stripMethodBodies();

    if (hasBytecode && digests.containsKey(HashType.NOPKG_SIGNATURE)) {
      addHash(digests, n.getClassHash(HashType.NOPKG_SIGNATURE));
    }

    if (digests.containsKey(HashType.NOPKG_FIELD)) {
      hashes.put(HashType.NOPKG_FIELD, n.getFieldHashes(HashType.NOPKG_FIELD));
    }

    if (digests.containsKey(HashType.NOPKG_METHOD_SIGNATURE)) {
      hashes.put(HashType.NOPKG_METHOD_SIGNATURE, n.getMethodHashes(HashType.NOPKG_METHOD_SIGNATURE));
    }

    n.stripMembers();

    if (digests.containsKey(HashType.NOPKG_TYPE)) {
      addHash(digests, n.getClassHash(HashType.NOPKG_TYPE));
    }

    for (final Map.Entry<HashType, Set<Hash>> entry : hashes.entrySet()) {
      // Per-member hash sets are wrapped in a sorted MultiHash. Their types differ from the
      // class-level hashes already stored, so nothing is overwritten.
      addHash(digests, new MultiHash(entry.getKey(), entry.getValue()));
    }
  }

  private void addHash(Map<HashType, IMatchable> digests, IMatchable hash) {
    // The entry is keyed by the hash's own type and replaces the null placeholder. Every call is
    // guarded by containsKey, so no unrequested type is added.
    digests.put(hash.getType(), hash);
  }

}
