package com.telralix.insight.scan.container.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the host programs rpm and rpmbuild.
 */
class RpmImageTest {

  private static final String OS_RELEASE = "NAME=\"Red Hat Enterprise Linux\"\nID=\"rhel\"\nVERSION_ID=\"9.4\"\n";
  private static final String CONTENT_MANIFEST = "{\"metadata\": {\"icm_version\": 1},"
      + " \"content_sets\": [\"rhel-9-for-x86_64-baseos-rpms\", \"rhel-9-for-x86_64-appstream-rpms\"]}";

  @TempDir
  Path dir;

  private static void run(Path workDir, String... command) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + output);
  }

  /** An rpm database with foo 2:1.2-3.el9 and bar 0.5-1.el9, written by rpm itself. */
  private byte[] rpmDatabase() throws Exception {
    Path top = dir.resolve("rpmbuild");
    Path db = dir.resolve("rpmdb");
    Files.createDirectories(top.resolve("SPECS"));
    Files.createDirectories(db);
    run(dir, "rpm", "--initdb", "--dbpath", db.toString());
    String[][] packages = {{"foo", "1.2", "3.el9", "Epoch: 2\n"}, {"bar", "0.5", "1.el9", ""}};
    for (String[] p : packages) {
      Path spec = top.resolve("SPECS").resolve(p[0] + ".spec");
      Files.writeString(spec, "Name: " + p[0] + "\nVersion: " + p[1] + "\nRelease: " + p[2] + "\n" + p[3]
          + "Summary: test\nLicense: MIT\nBuildArch: noarch\n%description\ntest\n%files\n");
      run(dir, "rpmbuild", "--define", "_topdir " + top, "-bb", spec.toString());
      Path rpm = top.resolve("RPMS/noarch/" + p[0] + "-" + p[1] + "-" + p[2] + ".noarch.rpm");
      run(dir, "rpm", "-i", "--justdb", "--nodeps", "--dbpath", db.toString(), rpm.toString());
    }
    return Files.readAllBytes(db.resolve("rpmdb.sqlite"));
  }

  @Test
  void rpmPackagesAndContentSetsAreReportedAndInTheBom() throws Exception {
    Path tar = dir.resolve("ubi.tar");
    TestImages.imageTar(tar, "localhost/ubi:9", new TestImages.Layer()
        .file("etc/os-release", OS_RELEASE)
        .file("var/lib/rpm/rpmdb.sqlite", rpmDatabase())
        .file("root/buildinfo/content_manifests/ubi9-container-9.4.json", CONTENT_MANIFEST)
        .bytes());

    ScanOnDemandReportData data = StandaloneTest.scanLocal(tar.toString(), dir, "docker");

    assertNull(data.getErrMsg());
    assertEquals(new TreeSet<>(List.of("bar 0.5-1.el9 rhel:9.4 null", "foo 2:1.2-3.el9 rhel:9.4 null")),
        StandaloneTest.moduleLines(data));
    List<String> contentSets = List.of("rhel-9-for-x86_64-baseos-rpms", "rhel-9-for-x86_64-appstream-rpms");
    assertEquals(contentSets, data.getReport().getContentSets());

    ContainerImageScanRequest request = new ContainerImageScanRequest();
    request.setImageReferenceName(tar.toString());
    request.setStorageDirectory(dir);
    request.setRuntime("docker");
    request.setInvokedByIntegrations(true);
    Bom bom = Standalone.scanOnDemandCycloneDx(request);
    List<String> bomContentSets = new ArrayList<>();
    for (Property p : bom.getMetadata().getProperties()) {
      if (Standalone.CONTENT_SET_PROPERTY_NAME.equals(p.getName())) {
        bomContentSets.add(p.getValue());
      }
    }
    assertEquals(contentSets, bomContentSets);
  }

  @Test
  void brokenRpmDatabaseLeavesTheRestOfTheScan() throws Exception {
    Path tar = dir.resolve("broken.tar");
    TestImages.imageTar(tar, "localhost/broken:1", new TestImages.Layer()
        .file("etc/os-release", OS_RELEASE)
        .file("usr/lib/sysimage/rpm/rpmdb.sqlite", "SQLite format 3\u0000 but nothing after it")
        .file("root/buildinfo/content_manifests/ubi9.json", CONTENT_MANIFEST)
        .file("usr/lib/node_modules/left-pad/package.json", "{\n  \"name\": \"left-pad\",\n  \"version\": \"1.3.0\"\n}\n")
        .bytes());

    ScanOnDemandReportData data = StandaloneTest.scanLocal(tar.toString(), dir, "docker");

    assertNull(data.getErrMsg());
    assertEquals(new TreeSet<>(List.of("left-pad 1.3.0 npm usr/lib/node_modules/left-pad/package.json")),
        StandaloneTest.moduleLines(data));
    // no rpm packages read, so the layer's content manifest is not taken
    assertTrue(data.getReport().getContentSets().isEmpty());
    JsonNode telemetry = StandaloneTest.json(data).get("report").get("container_image_telemetry_metrics");
    assertEquals("rhel:9.4", telemetry.get("baseOs").asText());
    assertNull(ScanUtils.getRpmPackages(tar.toString(), "", dir), "not a database");
  }
}
