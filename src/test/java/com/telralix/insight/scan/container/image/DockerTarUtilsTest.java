/*
 * Checks DockerTarUtils.extractPlainTarAll on one gzip-compressed layer built with
 * TestImages.Layer. The layer holds plain files, whiteout markers, symbolic and hard links, and
 * entries aimed outside the destination. The test also checks that input which is not a tar fails.
 * A second test pins how CustomUtils.sanitizePathname flattens layer ids into single folder names.
 */
package com.telralix.insight.scan.container.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DockerTarUtilsTest {

  @TempDir
  Path dir;

  @Test
  void extractPlainTarAllReadsGzipLayersWithWhiteoutsAndLinksInsideTheFolder() throws Exception {
    Path outside = dir.resolve("outside");
    Files.createDirectories(outside);
    byte[] layer = new TestImages.Layer()
        .file("./etc/app/conf.txt", "hello")
        .file("etc/.wh.gone", "")
        .file("var/cache/.wh..wh..opq", "")
        .link("etc/conf-link", "app/conf.txt", TarConstants.LF_SYMLINK)
        .link("etc/conf-hard", "etc/app/conf.txt", TarConstants.LF_LINK)
        .file("../escaped.txt", "x")
        .link("out", outside.toString(), TarConstants.LF_SYMLINK)
        .file("out/through-link.txt", "x")
        .bytes();
    // The layer is compressed so the extractor has to detect gzip itself. The try block closes the
    // stream before the bytes are taken, which writes the gzip trailer.
    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
      out.write(layer);
    }
    Path blob = dir.resolve("blob");
    Files.write(blob, gz.toByteArray());
    Path dest = dir.resolve("layers").resolve("l1");

    long bytes = DockerTarUtils.extractPlainTarAll(dest.toString(), blob.toFile());

    // Only written regular-file content counts: 5 bytes of hello, 0 for the two empty markers, and
    // nothing for either one-byte x file because both are refused.
    assertEquals(5, bytes);
    assertEquals("hello", Files.readString(dest.resolve("etc/app/conf.txt")));
    // Whiteout and opaque markers are not applied here. They are kept as regular files renamed
    // with a leading underscore.
    assertTrue(Files.isRegularFile(dest.resolve("etc/_.wh.gone")));
    assertFalse(Files.exists(dest.resolve("etc/.wh.gone")));
    assertTrue(Files.isRegularFile(dest.resolve("var/cache/_.wh..wh..opq")));
    assertTrue(Files.isSymbolicLink(dest.resolve("etc/conf-link")));
    assertEquals("hello", Files.readString(dest.resolve("etc/conf-link")));
    assertEquals("hello", Files.readString(dest.resolve("etc/conf-hard")));
    assertFalse(Files.exists(dir.resolve("layers/escaped.txt")));
    // The out symlink points at an absolute folder outside dest, so the file entry that follows it
    // must not be written through the link.
    assertFalse(Files.exists(outside.resolve("through-link.txt")));

    // Text that is neither gzip nor tar must throw IOException. The repeat makes it 680 bytes,
    // more than one 512-byte tar block.
    Files.write(blob, "not a tar at all, not a tar at all".repeat(20).getBytes());
    assertThrows(IOException.class, () -> DockerTarUtils.extractPlainTarAll(dest.toString(), blob.toFile()));
  }

  @Test
  void layerIdsBecomeOneFolderName() {
    assertEquals("sha256_ab12", CustomUtils.sanitizePathname("sha256:ab12"));
    assertEquals("ab12_layer.tar", CustomUtils.sanitizePathname("ab12/layer.tar"));
    assertEquals("blobs_sha256_ab12", CustomUtils.sanitizePathname("blobs/sha256/ab12"));
    // Colons and slashes become underscores, and .. turns into three underscores, so the result is
    // not a parent-folder reference.
    assertEquals("___", CustomUtils.sanitizePathname(".."));
  }
}
