package com.telralix.insight.scan.container.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanRepoReport;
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
  private static final String V2_MEDIA_TYPE = "application/vnd.docker.distribution.manifest.v2+json";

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
  void remoteScanReportsWhatTheTarScanReports() {
    ScanOnDemandReportData remote =
        Standalone.scanOnDemand(registry.address(), "test/app:1.0", null, null, dir.resolve("remote"), true, "docker", true);
    ScanOnDemandReportData local = StandaloneTest.scanLocal(tar.toString(), dir.resolve("local"), "docker");

    assertNull(remote.getErrMsg());
    assertEquals(StandaloneTest.moduleLines(local), StandaloneTest.moduleLines(remote));
    RESTScanRepoReport report = remote.getReport();
    assertEquals(registry.address(), report.getRegistry());
    assertEquals("test/app", report.getRepository());
    assertEquals("1.0", report.getTag());
    assertEquals(manifestDigest, report.getDigest());
    assertEquals(V2_MEDIA_TYPE, report.getContainerImageTelemetryMetrics().getManifestMediaType());
    assertEquals(local.getReport().getImageId(), report.getImageId());
    assertEquals(local.getReport().getCmds(), report.getCmds());
    assertEquals(local.getReport().getEnvs(), report.getEnvs());
    assertEquals(local.getReport().getCreatedAt(), report.getCreatedAt());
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

    assertEquals("pkg:docker/test/app@1.0", bom.getMetadata().getComponent().getPurl());
    assertEquals(V2_MEDIA_TYPE, bom.getMetadata().getProperties().stream()
        .filter(p -> p.getName().equals("sonatype.container.scanner.manifest.type"))
        .map(Property::getValue).findFirst().orElse(null));
    TreeSet<String> local = StandaloneTest.scanLocal(tar.toString(), dir.resolve("bom-local"), "docker")
        .getReport().getModules().stream().map(m -> m.getName() + " " + m.getVersion())
        .collect(Collectors.toCollection(TreeSet::new));
    List<Component> components = bom.getComponents();
    assertEquals(local, components.stream().map(c -> c.getName() + " " + c.getVersion())
        .collect(Collectors.toCollection(TreeSet::new)));
  }

  @Test
  void missingTagEndsInErrorText() {
    ScanOnDemandReportData data =
        Standalone.scanOnDemand(registry.address(), "test/app:2.0", null, null, dir.resolve("missing"), true, "docker", true);

    assertEquals(ScanUtils.scanErrorToStr(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND), data.getErrMsg());
    assertNull(data.getReport());
    assertEquals(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND,
        assertInstanceOf(ContainerImageScanException.class, data.getCause()).getErrorCode());
  }
}
