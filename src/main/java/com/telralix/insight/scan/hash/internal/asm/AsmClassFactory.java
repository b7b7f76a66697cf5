/*
 * Turns class-file bytes into AsmClassNode trees for hashing through ASM. One variant keeps the
 * names as written; the other strips package prefixes from every type name, so that classes moved
 * to another package read the same. Both read the same way, with the same skip options.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Reads class files into {@link AsmClassNode}s.
 */
public final class AsmClassFactory {

  // Debug information and stack map frames depend on the compiler and its options, so they are not read.
  private static final int PARSING_OPTIONS = ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES;

  /**
   * Keeps only the part after the last '/'. java/util/Map becomes Map, and java/util/Map$Entry
   * becomes Map$Entry. A name in the default package has no '/', so lastIndexOf gives -1 and the
   * name is unchanged.
   */
  private static final Remapper PACKAGE_REMOVER = new Remapper(Opcodes.ASM9) {
    @Override
    public String map(final String internalName) {
      return internalName.substring(internalName.lastIndexOf('/') + 1);
    }
  };

  private AsmClassFactory() {
  }

  public static AsmClassNode newClassNode(final byte[] data, final int offset, final int length) {
    AsmClassNode node = new AsmClassNode();
    read(data, offset, length, node);
    return node;
  }

  /**
   * Reads the class with the package taken out of its own name and of every type it refers to.
   */
  public static AsmClassNode newRelocationClassNode(final byte[] data, final int offset, final int length) {
    AsmClassNode node = new AsmClassNode();
    // The remapper rewrites names before the node receives them, so the node only ever holds the
    // stripped names.
    read(data, offset, length, new ClassRemapper(node, PACKAGE_REMOVER));
    return node;
  }

  private static void read(final byte[] data, final int offset, final int length, final ClassVisitor visitor) {
    // offset and length let a class be read from inside a larger buffer without copying it out
    // first.
    new ClassReader(data, offset, length).accept(visitor, PARSING_OPTIONS);
  }
}
