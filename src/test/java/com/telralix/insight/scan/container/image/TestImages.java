/*
 * Builds in-memory fixtures for the container scan tests: layer tars, a "docker save" image tar,
 * jars, and small ELF and PE executables that carry a Go build-info blob. Layer collects tar
 * entries in the order they are added and yields the finished archive only through bytes().
 * imageTar packs its own entries with another Layer, so the outer image is also a tar; entry names
 * and the image id come from sha256. goElf and goPe each wrap the blob that goBuildInfo builds,
 * and goBuildInfo uses putUvarint to encode the module text length.
 */
package com.telralix.insight.scan.container.image;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Writes the image tars, layers, jars and Go binaries the tests scan.
 */
final class TestImages {

  /**
   * A fixed timestamp for every history entry and for the config, so the config bytes do not
   * depend on the clock.
   */
  static final String CREATED = "2024-05-01T10:00:00Z";

  private TestImages() {}

  /** A layer tar; entries are added in order. */
  static final class Layer {
    /**
     * Receives everything tar writes; its bytes form a complete archive only once bytes() has
     * called finish.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final TarArchiveOutputStream tar = new TarArchiveOutputStream(out);

    Layer() {
      // POSIX mode writes names longer than the classic 100-character tar header field as PAX
      // headers, where the default mode would throw.
      tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
    }

    Layer file(String name, String text) {
      return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    Layer file(String name, byte[] data) {
      TarArchiveEntry e = new TarArchiveEntry(name);
      // The size must be set before putArchiveEntry, because the header records it and
      // closeArchiveEntry checks that exactly that many bytes were written.
      e.setSize(data.length);
      return put(e, data);
    }

    Layer link(String name, String target, byte type) {
      // type is a tar link flag such as a symbolic or hard link; such an entry has size zero, so
      // put writes an empty body.
      TarArchiveEntry e = new TarArchiveEntry(name, type);
      e.setLinkName(target);
      return put(e, new byte[0]);
    }

    /**
     * Wraps IOException in UncheckedIOException so file and link can be chained without throws
     * clauses.
     */
    private Layer put(TarArchiveEntry e, byte[] data) {
      try {
        tar.putArchiveEntry(e);
        tar.write(data);
        tar.closeArchiveEntry();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      return this;
    }

    byte[] bytes() throws IOException {
      // finish writes the closing blocks, so no entry can be added after this call.
      tar.finish();
      return out.toByteArray();
    }
  }

  /**
   * Writes a "docker save" tar (layers as "<diff id>/layer.tar", the config as "<id>.json").
   *
   * @return the image id
   */
  static String imageTar(Path file, String repoTag, byte[]... layers) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    Map<String, byte[]> entries = new LinkedHashMap<>();
    List<String> diffIds = new ArrayList<>();
    List<String> layerPaths = new ArrayList<>();
    List<Map<String, Object>> history = new ArrayList<>();
    // Layers keep their argument order; each is named by its own digest, e.g. a layer hashing to h
    // becomes entry "h/layer.tar" with diff id "sha256:h", and history.size() numbers the entries
    // "layer 0", "layer 1", and so on.
    for (byte[] layer : layers) {
      String hex = sha256(layer);
      diffIds.add("sha256:" + hex);
      layerPaths.add(hex + "/layer.tar");
      entries.put(hex + "/layer.tar", layer);
      history.add(Map.of("created", CREATED, "created_by", "/bin/sh -c #(nop) layer " + history.size()));
    }
    // This last history entry is marked empty_layer and has no diff id, so history always holds
    // one more entry than diff_ids.
    history.add(Map.of("created", CREATED, "created_by", "/bin/sh -c #(nop) ENV APP=1", "empty_layer", true));
    Map<String, Object> config = new LinkedHashMap<>();
    config.put("architecture", "amd64");
    config.put("os", "linux");
    config.put("created", CREATED);
    config.put("config", Map.of("Env", List.of("PATH=/usr/bin:/bin", "APP=1")));
    config.put("history", history);
    config.put("rootfs", Map.of("type", "layers", "diff_ids", diffIds));
    byte[] configBytes = mapper.writeValueAsBytes(config);
    // The name is the digest of the exact serialized bytes, so it matches the id that is returned
    // at the end, e.g. "h.json" goes with "sha256:h".
    String configName = sha256(configBytes) + ".json";
    entries.put(configName, configBytes);
    entries.put("manifest.json", mapper.writeValueAsBytes(List.of(
        Map.of("Config", configName, "RepoTags", List.of(repoTag), "Layers", layerPaths))));
    // The LinkedHashMap keeps insertion order, so the tar holds the layers first, then the config,
    // and manifest.json last.
    Layer image = new Layer();
    for (Map.Entry<String, byte[]> e : entries.entrySet()) {
      image.file(e.getKey(), e.getValue());
    }
    Files.write(file, image.bytes());
    return "sha256:" + sha256(configBytes);
  }

  static String sha256(byte[] data) throws Exception {
    // Gives 64 lowercase hex digits; the checked lookup exception is why the method declares
    // Exception.
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  /** A zip (jar) with the given entries; values are byte[] or String. */
  static byte[] jar(Object... nameAndContent) throws IOException {
    // Arguments alternate name then content, so an odd count fails at index i + 1, and a
    // non-String name fails at the cast.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the zip writes its central directory, so toByteArray must come after this block.
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (int i = 0; i < nameAndContent.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) nameAndContent[i]));
        Object content = nameAndContent[i + 1];
        zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  static String pomProperties(String groupId, String artifactId, String version) {
    // One key=value line per coordinate, in the form of a pom.properties file.
    return "groupId=" + groupId + "\nartifactId=" + artifactId + "\nversion=" + version + "\n";
  }

  /** Go build info with inline strings (flags 2): magic, pointer size, flags, padding, version and module text. */
  private static byte[] goBuildInfo(String moduleText) {
    // The module text is enclosed by this 16-byte string on each side.
    String sentinel = "0123456789abcdef";
    byte[] version = "go1.22.1".getBytes(StandardCharsets.UTF_8);
    byte[] mod = (sentinel + moduleText + sentinel).getBytes(StandardCharsets.UTF_8);
    // 32 header bytes, one length byte for the version, then the module text; the 4 spare bytes
    // hold that length byte plus a uvarint of up to 3 bytes, which fits while mod.length is below
    // 2^21.
    ByteBuffer b = ByteBuffer.allocate(32 + version.length + mod.length + 4);
    // 14 magic bytes, then pointer size 8 and flags 2; the bytes up to offset 32 stay zero as
    // padding.
    b.put(new byte[] {(byte) 0xff, ' ', 'G', 'o', ' ', 'b', 'u', 'i', 'l', 'd', 'i', 'n', 'f', ':', 8, 2});
    b.position(32);
    // The version length is one raw byte, so the version must stay under 128 bytes.
    b.put((byte) version.length).put(version);
    putUvarint(b, mod.length);
    b.put(mod);
    return b.array();
  }

  /**
   * A 64-bit little-endian ELF file with one writable PT_LOAD segment that holds a Go build-info
   * blob (inline strings) at offset 128.
   */
  static byte[] goElf(String moduleText) {
    byte[] info = goBuildInfo(moduleText);
    // The 64-byte ELF header is followed by one 56-byte program header at offset 64, which ends at
    // 120, so the blob starts at 128.
    ByteBuffer b = ByteBuffer.allocate(128 + info.length).order(ByteOrder.LITTLE_ENDIAN);
    // 64-bit class, little-endian data, version 1; the rest of the identification bytes up to
    // offset 16 stay zero.
    b.put(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1});
    b.position(16);
    b.putShort((short) 2).putShort((short) 62).putInt(1); // type, machine, version
    b.putLong(0).putLong(64).putLong(0); // entry, phoff, shoff
    b.putInt(0).putShort((short) 64).putShort((short) 56).putShort((short) 1); // flags, ehsize, phentsize, phnum
    b.putShort((short) 64).putShort((short) 0).putShort((short) 0); // shentsize, shnum, shstrndx
    b.putInt(1).putInt(6); // PT_LOAD, PF_R|PF_W
    // The segment starts at file offset 0 and virtual address 0, so any file offset in it equals
    // its address.
    b.putLong(0).putLong(0).putLong(0); // offset, vaddr, paddr
    // The file and memory sizes both equal the whole buffer, so the segment covers the blob.
    b.putLong(b.capacity()).putLong(b.capacity()).putLong(16); // filesz, memsz, align
    b.position(128);
    b.put(info);
    return b.array();
  }

  /**
   * A 64-bit PE file whose one section, .data (initialized, readable, writable), starts with a Go
   * build-info blob.
   */
  static byte[] goPe(String moduleText) {
    byte[] info = goBuildInfo(moduleText);
    // Rounds the blob size up to a multiple of 0x200, e.g. 300 becomes 512 and 512 stays 512.
    int raw = (info.length + 0x1ff) & ~0x1ff;
    ByteBuffer b = ByteBuffer.allocate(0x200 + raw).order(ByteOrder.LITTLE_ENDIAN);
    // The int at 0x3c points to the PE signature, which is written at 0x40.
    b.put(new byte[] {'M', 'Z'}).putInt(0x3c, 0x40);
    b.position(0x40);
    b.put(new byte[] {'P', 'E', 0, 0});
    // After the machine and one section come the timestamp, symbol table pointer and symbol count,
    // all zero.
    b.putShort((short) 0x8664).putShort((short) 1).putInt(0).putInt(0).putInt(0); // machine, sections
    b.putShort((short) 240).putShort((short) 0x22); // optional header size, characteristics
    // The optional header begins at 0x58: 0x40 plus 4 signature bytes plus the 20-byte file
    // header.
    int optional = b.position();
    b.putShort((short) 0x20b); // PE32+
    // Absolute puts leave the position where it is, so every offset here is counted from optional.
    b.putLong(optional + 24, 0x140000000L).putInt(optional + 32, 0x1000).putInt(optional + 36, 0x200); // image base, alignments
    // The image size is 0x1000 of headers plus the section rounded up to 0x1000, e.g. raw 512
    // gives 0x2000.
    b.putInt(optional + 56, 0x1000 + ((raw + 0xfff) & ~0xfff)).putInt(optional + 60, 0x200); // image and header sizes
    b.putShort(optional + 68, (short) 3).putInt(optional + 108, 16); // console subsystem, data directories
    b.position(optional + 240);
    // The section table follows the 240-byte optional header and ends at 0x170, well before the
    // data at 0x200; its fields are virtual size, virtual address 0x1000, raw size and raw offset
    // 0x200.
    b.put(".data\0\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(info.length).putInt(0x1000).putInt(raw).putInt(0x200);
    // Skips the 12 bytes of relocation and line-number pointers and counts to reach the
    // characteristics field.
    b.putInt(b.position() + 12, 0xC0000040);
    b.position(0x200);
    b.put(info);
    return b.array();
  }

  /**
   * Writes the low 7 bits first and sets the high bit on every byte except the last, e.g. 300
   * becomes 0xAC 0x02; a negative value never enters the loop and is written as a single byte.
   */
  private static void putUvarint(ByteBuffer b, int value) {
    int v = value;
    while (v >= 0x80) {
      b.put((byte) (v | 0x80));
      v >>>= 7;
    }
    b.put((byte) v);
  }
}
