/*
 * Pushes the StandaloneTest app image once to a LocalRegistry. It checks that a remote scan gives
 * the same modules and image config fields as a scan of the pushed tar, and that the CycloneDX
 * output names the image and carries the same components. A missing tag must end in the
 * image-not-found error. The registry, tar path and manifest digest are static and shared by all
 * tests: pushImage sets them before any test, and stopRegistry shuts the registry down after the
 * last one.
 */
package com.telralix.insight.scan.container.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scans of an image pushed to a local docker-registry.
 */
class RegistryScanTest {
  /**
   * Media type the remote scan must report for the manifest skopeo pushed.
   */
  private static final String V2_MEDIA_TYPE = "application/vnd.docker.distribution.manifest.v2+json";

  /**
   * Static, so the single registry started before all tests keeps one folder for the whole class.
   */
  @TempDir
  static Path dir;

  static LocalRegistry registry;
  static Path tar;
  static String manifestDigest;

  @BeforeAll
  static void pushImage() throws Exception {
    registry = LocalRegistry.start(dir);
    tar = dir.resolve("app.tar");
    manifestDigest = registry.pushAppImage(tar, "test/app:1.0");
  }

  @AfterAll
  static void stopRegistry() throws Exception {
    registry.close();
  }

  @Test
  void remoteScanReportsWhatTheTarScanReports() throws Exception {
    // Here the registry address and repository:tag are given, and the true after the storage
    // folder marks the scan as remote, where scanLocal passes false.
    ScanOnDemandReportData remote =
        Standalone.scanOnDemand(registry.address(), "test/app:1.0", null, null, dir.resolve("remote"), true, "docker", true);
    ScanOnDemandReportData local = StandaloneTest.scanLocal(tar.toString(), dir.resolve("local"), "docker");

    assertNull(remote.getErrMsg());
    assertEquals(StandaloneTest.moduleLines(local), StandaloneTest.moduleLines(remote));
    JsonNode report = StandaloneTest.json(remote).get("report");
    assertEquals(registry.address(), report.get("registry").asText());
    assertEquals("test/app", report.get("repository").asText());
    assertEquals("1.0", report.get("tag").asText());
    // Must equal the digest skopeo wrote at push time, so the report carries the manifest digest.
    assertEquals(manifestDigest, report.get("digest").asText());
    assertEquals(V2_MEDIA_TYPE, remote.getReport().getContainerImageTelemetryMetrics().getManifestMediaType());
    JsonNode localReport = StandaloneTest.json(local).get("report");
    // Fields taken from the image config must match whether read from the registry or from the
    // tar.
    for (String field : List.of("image_id", "cmds", "envs", "created_at")) {
      assertEquals(localReport.get(field), report.get(field), field);
    }
  }

  @Test
  void remoteScanToCycloneDx() {
    ContainerImageScanRequest request = new ContainerImageScanRequest();
    request.setRegistry(registry.address());
    request.setImageReferenceName("test/app:1.0");
    request.setStorageDirectory(dir.resolve("bom"));
    request.setRemoteScanRequest(true);
    request.setInvokedByIntegrations(true);
    request.setRuntime("docker");

    Bom bom = Standalone.scanOnDemandCycloneDx(request);

    // The image purl is built from repository and tag, without the registry address.
    assertEquals("pkg:docker/test/app@1.0", bom.getMetadata().getComponent().getPurl());
    assertEquals(V2_MEDIA_TYPE, bom.getMetadata().getProperties().stream()
        .filter(p -> p.getName().equals("sonatype.container.scanner.manifest.type"))
        .map(Property::getValue).findFirst().orElse(null));
    // Only name and version are compared, as sorted sets, so order and other component fields do
    // not matter.
    TreeSet<String> local = StandaloneTest.scanLocal(tar.toString(), dir.resolve("bom-local"), "docker")
        .getReport().getModules().stream().map(m -> m.getName() + " " + m.getVersion())
        .collect(Collectors.toCollection(TreeSet::new));
    List<Component> components = bom.getComponents();
    assertEquals(local, components.stream().map(c -> c.getName() + " " + c.getVersion())
        .collect(Collectors.toCollection(TreeSet::new)));
  }

  @Test
  void missingTagEndsInErrorText() {
    // Tag 2.0 was never pushed.
    ScanOnDemandReportData data =
        Standalone.scanOnDemand(registry.address(), "test/app:2.0", null, null, dir.resolve("missing"), true, "docker", true);

    assertEquals(ScanUtils.scanErrorToStr(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND), data.getErrMsg());
    assertNull(data.getReport());
    // The error code also travels on the cause exception, not only as text.
    assertEquals(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND,
        assertInstanceOf(ContainerImageScanException.class, data.getCause()).getErrorCode());
  }
}
