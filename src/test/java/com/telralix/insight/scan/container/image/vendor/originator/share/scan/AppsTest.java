/*
 * Tests that extracting the same composer.lock twice leaves one copy of its packages, and that an
 * empty file is rejected as Go build info with IOException.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppsTest {

  @TempDir
  Path dir;

  @Test
  void composerLockExtractedAgainReplacesItsPackages() throws Exception {
    Path lock = dir.resolve("composer.lock");
    Files.writeString(lock, "{\"packages\": [{\"name\": \"monolog/monolog\", \"version\": \"3.5.0\"}]}");
    Apps apps = new Apps(true);

    // The same lock path is extracted twice; the assertion below finds one package, not two.
    apps.extractAppPkg("srv/composer.lock", lock.toString(), dir);
    apps.extractAppPkg("srv/composer.lock", lock.toString(), dir);

    // The module name is "php:" followed by the package name, with its slash turned into a colon.
    assertEquals(List.of("php:monolog:monolog 3.5.0"), apps.getPkgs().get("srv/composer.lock").stream()
        .map(p -> p.getModuleName() + " " + p.getVersion()).collect(Collectors.toList()));
  }

  @Test
  void fileShorterThanAnExecutableHeaderIsNotGo() throws Exception {
    // A zero-byte file is too short for any executable header.
    Path empty = Files.createFile(dir.resolve("empty"));

    assertThrows(IOException.class, () -> Golang.readRawBuildInfo(empty, true));
  }
}
