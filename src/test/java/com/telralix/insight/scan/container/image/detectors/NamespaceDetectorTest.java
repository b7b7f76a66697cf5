/*
 * Tests NamespaceDetector and Features through in-memory file maps. The first test shows which
 * release file decides the distribution name and version; the second shows the package list
 * gathered from each package database, in a fixed order.
 */
package com.telralix.insight.scan.container.image.detectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NamespaceDetectorTest {

  /**
   * Arguments alternate path and text, so an odd count throws; each text is stored as UTF-8 bytes.
   */
  private static Map<String, FeatureFile> files(String... pathAndText) {
    Map<String, FeatureFile> files = new HashMap<>();
    for (int i = 0; i < pathAndText.length; i += 2) {
      files.put(pathAndText[i], new FeatureFile(pathAndText[i + 1].getBytes(StandardCharsets.UTF_8), false));
    }
    return files;
  }

  /**
   * Maps a missing namespace to null, so the tests can compare plain strings.
   */
  private static String ns(String... pathAndText) {
    Features.Namespace namespace = NamespaceDetector.detectNamespace(files(pathAndText));
    return namespace == null ? null : namespace.getName();
  }

  @Test
  void osReleaseWinsThenReleaseFilesAreTried() {
    // When os-release has a VERSION_ID, it wins over debian_version.
    assertEquals("ubuntu:22.04", ns("etc/os-release", "ID=ubuntu\nVERSION_ID=\"22.04\"\n",
        "etc/debian_version", "bookworm/sid\n"));
    assertEquals("rhel:9.4", ns("usr/lib/os-release", "ID=\"rhel\"\nVERSION_ID=\"9.4\"\n"));
    // A three-part VERSION_ID is cut to two parts here: 3.19.1 gives alpine:3.19.
    assertEquals("alpine:3.19", ns("etc/os-release", "ID=alpine\nVERSION_ID=3.19.1\n"));
    // no VERSION_ID (debian testing): the release files decide
    assertEquals("ubuntu:20.04", ns("etc/os-release", "ID=debian\n",
        "etc/lsb-release", "DISTRIB_ID=Ubuntu\nDISTRIB_RELEASE=20.04\n"));
    assertEquals("debian:11", ns("etc/debian_version", "11.9\n"));
    // A codename with no number gives no namespace at all.
    assertNull(ns("etc/debian_version", "trixie/sid\n"));
    assertEquals("rhel:8.9", ns("etc/redhat-release", "Red Hat Enterprise Linux release 8.9 (Ootpa)\n"));
    // When both files are present, centos-release decides the name, and the full version is kept.
    assertEquals("centos:7.9.2009", ns("etc/centos-release", "CentOS Linux release 7.9.2009 (Core)\n",
        "etc/redhat-release", "CentOS Linux release 7.9.2009 (Core)\n"));
    assertNull(ns("etc/hostname", "x\n"));
  }

  @Test
  void featuresComeFromEveryPackageDatabase() {
    // The results follow the database order of dpkg, then rpm, then busybox; the rpm epoch stays
    // in the version while the architecture is dropped.
    List<FeatureVersion> features = Features.detectFeatures("debian:12", files(
        "var/lib/dpkg/status.d/tzdata", "Package: tzdata\nVersion: 2024a-0+deb12u1\n",
        "var/lib/rpm/rpmdb.sqlite", "bash 5.1.8-9.el9 x86_64\nfoo 2:1.2-3.el9 noarch\n",
        "bin/busybox", "BusyBox v1.35.0 (2022)"));
    assertEquals(List.of("tzdata 2024a-0+deb12u1", "bash 5.1.8-9.el9", "foo 2:1.2-3.el9", "busybox 1.35.0"),
        features.stream().map(f -> f.getPackage() + " " + f.getVersion()).collect(Collectors.toList()));
  }
}
