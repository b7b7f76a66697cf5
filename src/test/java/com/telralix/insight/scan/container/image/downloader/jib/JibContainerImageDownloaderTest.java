/*
 * Tests how JibContainerImageDownloader splits an image reference into registry, repository and
 * tag, and that a digest reference fetches only a manifest whose content still matches that
 * digest. The second test runs against a LocalRegistry whose stored blobs it can change directly.
 */
package com.telralix.insight.scan.container.image.downloader.jib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.LocalRegistry;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JibContainerImageDownloaderTest {

  @TempDir
  Path dir;

  /**
   * Joins registry, repository and tag with spaces, so one string shows how the reference was
   * split.
   */
  private static String describe(String registry, String reference) throws ContainerImageScanException {
    JibContainerImageDownloader downloader = new JibContainerImageDownloader(registry, reference, null, null);
    return downloader.getRegistry() + " " + downloader.getImageFullName() + " " + downloader.getTag();
  }

  @Test
  void referenceNamesRegistryRepositoryAndTag() throws Exception {
    // Naming the registry in the reference alone gives the same result, and a registry given twice
    // is not repeated.
    assertEquals("127.0.0.1:5000 test/app 1.0", describe("127.0.0.1:5000", "test/app:1.0"));
    assertEquals("127.0.0.1:5000 test/app 1.0", describe(null, "127.0.0.1:5000/test/app:1.0"));
    assertEquals("127.0.0.1:5000 test/app 1.0", describe("127.0.0.1:5000", "127.0.0.1:5000/test/app:1.0"));
    // With no registry given, the image goes to the default hub, with library/ prefixed to a bare
    // name and tag latest.
    assertEquals("registry-1.docker.io library/alpine latest", describe(null, "alpine"));
    assertEquals("registry-1.docker.io library/alpine 3.19", describe("docker.io", "alpine:3.19"));
    // Both "docker.io" and an empty registry map to the same default host.
    assertEquals("registry-1.docker.io org/app 2", describe("", "org/app:2"));
    String digest = "sha256:" + "a".repeat(64);
    // A digest reference has no tag, so the tag reads as null.
    assertEquals("quay.io org/app null", describe(null, "quay.io/org/app@" + digest));

    // A name with a space and capital letters is rejected while the downloader is being built,
    // with the argument error code.
    ContainerImageScanException e = assertThrows(ContainerImageScanException.class, () -> describe(null, "Bad Name"));
    assertEquals(ScanResult.ScanErrorCode.SCAN_ERR_ARGUMENT, e.getErrorCode());
  }

  @Test
  void digestReferenceGetsOnlyTheManifestWithThatDigest() throws Exception {
    try (LocalRegistry registry = LocalRegistry.start(dir)) {
      String digest = registry.pushAppImage(dir.resolve("app.tar"), "test/app:1.0");
      JibContainerImageDownloader downloader =
          new JibContainerImageDownloader(registry.address(), "test/app@" + digest, null, null);
      assertNull(downloader.getTag());
      // The downloaded manifest's digest equals the one returned by the push.
      assertEquals(digest, downloader.downloadManifest().getDigest().toString());

      // The registry serves what its storage holds; a changed manifest no longer has the digest.
      Files.writeString(registry.blob(digest), "\n", StandardOpenOption.APPEND);
      // Appending a newline changes the bytes the registry serves, so the digest check fails with
      // DigestException.
      assertThrows(DigestException.class, downloader::downloadManifest);
    }
  }
}
