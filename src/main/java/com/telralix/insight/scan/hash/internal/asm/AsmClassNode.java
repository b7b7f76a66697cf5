package com.telralix.insight.scan.hash.internal.asm;

import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * A class read by {@link AsmClassFactory}. Each hash is the SHA-1 of the class file written from the node as it
 * stands, so it depends only on what the node holds.
 */
public class AsmClassNode extends ClassNode {

  AsmClassNode() {
    super(Opcodes.ASM9);
  }

  /**
   * @return whether some method has instructions
   */
  public boolean hasBytecode() {
    for (MethodNode method : methods) {
      if (method.instructions.size() > 0) {
        return true;
      }
    }
    return false;
  }

  public Hash getClassHash(final HashType type) {
    ClassWriter writer = new ClassWriter(0);
    accept(writer);
    return hash(type, writer);
  }

  public Set<Hash> getMethodHashes(final HashType type) {
    Set<Hash> hashes = new LinkedHashSet<>();
    for (MethodNode method : methods) {
      ClassWriter writer = newMemberWriter();
      method.accept(writer);
      hashes.add(hash(type, writer));
    }
    return hashes;
  }

  public Set<Hash> getFieldHashes(final HashType type) {
    Set<Hash> hashes = new LinkedHashSet<>();
    for (FieldNode field : fields) {
      ClassWriter writer = newMemberWriter();
      field.accept(writer);
      hashes.add(hash(type, writer));
    }
    return hashes;
  }

  /**
   * Takes the code out of every method, leaving its declaration.
   */
  public void stripMethodBodies() {
    for (MethodNode method : methods) {
      method.instructions.clear();
      method.tryCatchBlocks.clear();
      method.localVariables = null;
      method.visibleLocalVariableAnnotations = null;
      method.invisibleLocalVariableAnnotations = null;
      method.maxStack = 0;
      method.maxLocals = 0;
    }
  }

  /**
   * Takes out every field and method, leaving the type's declaration.
   */
  public void stripMembers() {
    fields.clear();
    methods.clear();
  }

  // A member is written alone into an empty class of a fixed version, so its hash does not depend on the class
  // around it.
  private static ClassWriter newMemberWriter() {
    ClassWriter writer = new ClassWriter(0);
    writer.visit(Opcodes.V1_8, 0, "", null, null, null);
    return writer;
  }

  private static Hash hash(final HashType type, final ClassWriter writer) {
    try {
      return new Hash(type, MessageDigest.getInstance("SHA-1").digest(writer.toByteArray()), null);
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
