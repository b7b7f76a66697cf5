/*
 * Builds small image tars in temp folders and runs Standalone scans over them, checking the merged
 * report. It covers OS packages from dpkg and apk, one application per supported ecosystem,
 * whiteouts across layers and image config fields. It also covers CycloneDX output, the
 * keep-directory variant, and the error texts for a missing tar and for a runtime that cannot
 * save. The registry, podman and rpm tests reuse writeAppImage, json, moduleLines and scanLocal,
 * so any change to what these helpers return changes those tests too.
 */
package com.telralix.insight.scan.container.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanModule;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Property;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneTest {

  @TempDir
  Path dir;

  /**
   * A debian base layer with a jar that the second layer deletes; the second layer installs one
   * more dpkg package and adds one app of each kind.
   */
  static String writeAppImage(Path tar) throws Exception {
    // Three status paragraphs separated by blank lines; the indented line continues libc6's
    // Description. oldpkg has status deinstall ok config-files and must not be reported.
    String status = "Package: base-files\nStatus: install ok installed\nVersion: 12.4+deb12u5\n\n"
        + "Package: libc6\nStatus: install ok installed\nSource: glibc\nVersion: 2.36-9+deb12u4\n"
        + "Description: GNU C Library\n more text\n\n"
        + "Package: oldpkg\nStatus: deinstall ok config-files\nVersion: 1.0\n";
    // The lower layer holds the OS release, the status file and old.jar, whose Maven coordinates
    // must not reach the report because the upper layer whites the jar out.
    byte[] base = new TestImages.Layer()
        .file("etc/os-release", "PRETTY_NAME=\"Debian GNU/Linux 12 (bookworm)\"\nID=debian\nVERSION_ID=\"12\"\n")
        .file("var/lib/dpkg/status", status)
        .file("usr/share/java/old.jar", TestImages.jar(
            "META-INF/maven/org.old/old/pom.properties", TestImages.pomProperties("org.old", "old", "0.1")))
        .bytes();
    // The upper layer replaces the whole status file with a copy that adds curl. Each remaining
    // file adds metadata for one ecosystem.
    byte[] apps = new TestImages.Layer()
        .file("usr/share/java/.wh.old.jar", "")
        .file("var/lib/dpkg/status", status + "\nPackage: curl\nStatus: install ok installed\nVersion: 7.88.1-10\n")
        .file("opt/app/app.jar", TestImages.jar(
            "META-INF/maven/com.example/app/pom.properties", TestImages.pomProperties("com.example", "app", "1.0.0"),
            "BOOT-INF/lib/inner.jar", TestImages.jar(
                "META-INF/maven/org.inner/inner/pom.properties", TestImages.pomProperties("org.inner", "inner", "2.1"))))
        .file("usr/lib/node_modules/left-pad/package.json", "{\n  \"name\": \"left-pad\",\n  \"version\": \"1.3.0\"\n}\n")
        .file("usr/lib/python3/dist-packages/numpy-1.26.4.dist-info/WHEEL",
            "Wheel-Version: 1.0\nTag: cp311-cp311-manylinux_2_17_x86_64\n")
        .file("var/lib/gems/3.1.0/specifications/rake-13.0.6.gemspec", "# gemspec\n")
        .file("app/web.deps.json", "{\"runtimeTarget\": {\"name\": \".NETCoreApp,Version=v8.0\"}, \"targets\": "
            + "{\".NETCoreApp,Version=v8.0\": {\"web/1.0.0\": {\"dependencies\": {\"Newtonsoft.Json\": \"13.0.3\"}},"
            + " \"Newtonsoft.Json/13.0.3\": {}}}}")
        .file("srv/php/composer.lock", "{\"packages\": [{\"name\": \"monolog/monolog\", \"version\": \"3.5.0\"}]}")
        .file("usr/lib/R/library/jsonlite/DESCRIPTION", "Package: jsonlite\nVersion: 1.8.8\nRepository: CRAN\n")
        .file("usr/local/bin/goapp", TestImages.goElf("path\texample.com/app\nmod\texample.com/app\t(devel)\t\n"
            + "dep\tgithub.com/pkg/errors\tv0.9.1\th1:abc=\ndep\tgolang.org/x/text\tv0.3.0\t\n"
            + "=>\tgolang.org/x/text\tv0.14.0\th1:def=\n"))
        .bytes();
    // Returns the image id from TestImages.imageTar, which the merged-image test compares with the
    // report's image_id.
    return TestImages.imageTar(tar, "localhost/scantest:1", base, apps);
  }

  static JsonNode json(ScanOnDemandReportData data) throws Exception {
    // Serialises through CustomUtils, so assertions see the same JSON field names callers receive,
    // such as image_id.
    return new ObjectMapper().readTree(CustomUtils.writeValueAsString(data));
  }

  static Map<String, JsonNode> modulesByName(JsonNode report) {
    Map<String, JsonNode> modules = new HashMap<>();
    // Keyed by name; a later module with the same name replaces an earlier one.
    report.get("modules").forEach(m -> modules.put(m.get("name").asText(), m));
    return modules;
  }

  /** name version source file of each module, sorted. */
  static TreeSet<String> moduleLines(ScanOnDemandReportData data) {
    // Each module becomes one name version source file line in a TreeSet, so order is ignored and
    // identical lines collapse into one.
    return data.getReport().getModules().stream()
        .map(m -> m.getName() + " " + m.getVersion() + " " + m.getSource() + " " + m.getFile())
        .collect(Collectors.toCollection(TreeSet::new));
  }

  static ScanOnDemandReportData scanLocal(String reference, Path storage, String runtime) {
    // No registry and remote set to false, so the reference is either a tar path or a name the
    // given runtime holds locally.
    return Standalone.scanOnDemand(null, reference, null, null, storage, false, runtime, true);
  }

  @Test
  void scanOnDemandReportsTheMergedImage() throws Exception {
    Path tar = dir.resolve("app.tar");
    String imageId = writeAppImage(tar);
    Path storage = dir.resolve("storage");

    ScanOnDemandReportData data = scanLocal(tar.toString(), storage, "docker");

    assertNull(data.getErrMsg());
    JsonNode report = json(data).get("report");
    Map<String, JsonNode> modules = modulesByName(report);
    assertEquals("2.36-9+deb12u4", modules.get("libc6").get("version").asText());
    assertEquals("debian:12", modules.get("libc6").get("source").asText());
    assertEquals("7.88.1-10 debian:12", modules.get("curl").get("version").asText() + " "
        + modules.get("curl").get("source").asText(), "the upper layer's status file wins");
    assertFalse(modules.containsKey("oldpkg"), "not installed");
    assertFalse(modules.containsKey("org.old:old"), "removed by a whiteout");

    Map<String, String> apps = new HashMap<>();
    modules.forEach((name, m) -> apps.put(name,
        m.get("version").asText() + " " + m.get("source").asText() + " " + m.get("file").asText()));
    assertEquals("1.0.0 jar opt/app/app.jar", apps.get("com.example:app"));
    // A nested jar's file joins the outer jar path and the inner entry with a colon.
    assertEquals("2.1 jar opt/app/app.jar:BOOT-INF/lib/inner.jar", apps.get("org.inner:inner"));
    assertEquals("1.3.0 npm usr/lib/node_modules/left-pad/package.json", apps.get("left-pad"));
    assertEquals("1.26.4 python usr/lib/python3/dist-packages/numpy-1.26.4", apps.get("python:numpy"));
    assertEquals("cp311-cp311-manylinux_2_17_x86_64", modules.get("python:numpy").get("qualifier").asText());
    assertEquals("13.0.6 ruby var/lib/gems/3.1.0/specifications/rake-13.0.6", apps.get("ruby:rake"));
    assertEquals("13.0.3 .NET app/web.deps.json", apps.get(".NET:Newtonsoft.Json"));
    assertEquals("1.0.0 .NET app/web.deps.json", apps.get(".NET:web"));
    assertEquals("3.5.0 php srv/php/composer.lock", apps.get("php:monolog:monolog"));
    assertEquals("1.8.8 r usr/lib/R/library/jsonlite/DESCRIPTION", apps.get("cran-jsonlite"));
    assertEquals("v0.9.1 golang usr/local/bin/goapp", apps.get("go:github.com/pkg/errors"));
    // The => line replaces golang.org/x/text v0.3.0 with v0.14.0, and the report takes the
    // replacement.
    assertEquals("v0.14.0 golang usr/local/bin/goapp", apps.get("go:golang.org/x/text"), "replacement");
    // 14 = 3 dpkg (base-files, libc6, curl) + 2 jar + npm + python + ruby + 2 .NET + php + R + 2
    // Go. The (devel) main module, oldpkg and old.jar are not counted.
    assertEquals(14, modules.size(), modules.keySet().toString());

    RESTScanModule jar = data.getReport().getModules().stream()
        .filter(m -> m.getName().equals("org.inner:inner")).findFirst().orElseThrow();
    // Unlike file, the full path points into the extracted layers on disk and ends with the outer
    // jar.
    assertTrue(jar.getFullPath().endsWith("opt/app/app.jar"), jar.getFullPath());

    assertEquals(imageId, report.get("image_id").asText());
    assertTrue(report.get("size").asLong() > 0);
    // Commands are listed newest first: the ENV step, then layer 1, then layer 0.
    assertEquals(List.of("/bin/sh -c #(nop) ENV APP=1", "/bin/sh -c #(nop) layer 1", "/bin/sh -c #(nop) layer 0"),
        new ObjectMapper().convertValue(report.get("cmds"), List.class));
    assertEquals(List.of("PATH=/usr/bin:/bin", "APP=1"), new ObjectMapper().convertValue(report.get("envs"), List.class));
    assertEquals(Instant.parse(TestImages.CREATED), OffsetDateTime.parse(report.get("created_at").asText()).toInstant());
    JsonNode telemetry = report.get("container_image_telemetry_metrics");
    assertEquals("debian:12", telemetry.get("baseOs").asText());
    assertEquals(14, telemetry.get("componentsCount").asInt());
    assertTrue(telemetry.get("scanDurationMilliseconds").asLong() >= 0);
    assertEquals(0, report.get("vuls").size());
    // Once scanOnDemand returns, nothing of the extracted image is left in the storage folder.
    try (var left = Files.list(storage)) {
      assertEquals(0, left.count(), "the image folder is removed");
    }
  }

  @Test
  void scanOnDemandKeepingImageDirectoryKeepsTheLayersUntilClosed() throws Exception {
    Path tar = dir.resolve("app.tar");
    writeAppImage(tar);
    Path imageDirectory;
    // The context keeps the extracted image until it is closed, so full paths in the report name
    // real files only inside this try block.
    try (Standalone.ScanContext ctx = Standalone.scanOnDemandKeepingImageDirectory(
        null, tar.toString(), null, null, dir.resolve("storage"), null, false, "docker", true)) {
      imageDirectory = ctx.getImageDirectory();
      String jarPath = ctx.getReportData().getReport().getModules().stream()
          .filter(m -> "com.example:app".equals(m.getName())).findFirst().orElseThrow().getFullPath();
      assertTrue(Paths.get(jarPath).startsWith(imageDirectory));
      assertTrue(Files.isRegularFile(Paths.get(jarPath)));
    }
    // Closing the context deletes the image folder.
    assertFalse(Files.exists(imageDirectory));
  }

  @Test
  void scanOnDemandCycloneDxDescribesImageAndModules() throws Exception {
    Path tar = dir.resolve("app.tar");
    writeAppImage(tar);
    ContainerImageScanRequest request = new ContainerImageScanRequest();
    request.setImageReferenceName(tar.toString());
    request.setStorageDirectory(dir.resolve("storage"));
    request.setRuntime("docker");
    request.setInvokedByIntegrations(true);

    Bom bom = Standalone.scanOnDemandCycloneDx(request);

    Component image = bom.getMetadata().getComponent();
    assertEquals(Component.Type.CONTAINER, image.getType());
    assertTrue(image.getPurl().startsWith("pkg:docker/"), image.getPurl());
    Map<String, String> properties = new HashMap<>();
    for (Property p : bom.getMetadata().getProperties()) {
      properties.put(p.getName(), p.getValue());
    }
    assertEquals("debian:12", properties.get("sonatype.container.scanner.image.base.os"));
    // The same count of 14 as in the report, carried as text.
    assertEquals("14", properties.get("sonatype.container.scanner.components.count"));

    Map<String, Component> components = new HashMap<>();
    bom.getComponents().forEach(c -> components.put(c.getName(), c));
    assertEquals(14, components.size());
    Component app = components.get("com.example:app");
    assertEquals("pkg:maven/com.example/app@1.0.0", app.getPurl());
    // Applications carry their file as evidence, while OS packages carry none.
    assertEquals("opt/app/app.jar", app.getEvidence().getOccurrences().get(0).getLocation());
    assertEquals("pkg:golang/golang.org/x/text@v0.14.0", components.get("go:golang.org/x/text").getPurl());
    assertTrue(components.get("python:numpy").getPurl().contains("cp311-cp311-manylinux_2_17_x86_64"));
    // For OS packages the group holds the distribution and its version.
    assertEquals("debian:12", components.get("libc6").getGroup());
    assertNull(components.get("libc6").getEvidence(), "OS packages name no file");
  }

  @Test
  void osIsDetectedFromApkDatabaseAndBusybox() throws Exception {
    // ISO_8859_1 maps each char to one byte, so the fake binary starts with byte 0x7f and holds
    // the BusyBox banner as plain text.
    byte[] busybox = "\u007fELF....BusyBox v1.36.1 (2024-01-16 12:00:00 UTC) multi-call binary."
        .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    Path alpine = dir.resolve("alpine.tar");
    TestImages.imageTar(alpine, "localhost/alpine:1", new TestImages.Layer()
        .file("etc/alpine-release", "3.19.1\n")
        .file("lib/apk/db/installed", "C:Q1abc=\nP:musl\nV:1.2.4_git20230717-r4\no:musl\n\n"
            + "P:busybox\nV:1.36.1-r15\no:busybox\n\n")
        .file("bin/busybox", busybox)
        .bytes());
    ScanOnDemandReportData data = scanLocal(alpine.toString(), dir, "docker");
    assertNull(data.getErrMsg());
    // The OS version is cut to major.minor, so alpine-release 3.19.1 gives alpine:3.19.
    assertEquals(new TreeSet<>(List.of("busybox 1.36.1-r15 alpine:3.19 null", "musl 1.2.4_git20230717-r4 alpine:3.19 null")),
        moduleLines(data));

    // no OS files but busybox: busybox names the OS and is an app too
    Path bare = dir.resolve("busybox.tar");
    TestImages.imageTar(bare, "localhost/busybox:1", new TestImages.Layer().file("bin/busybox", busybox).bytes());
    data = scanLocal(bare.toString(), dir, "docker");
    assertNull(data.getErrMsg());
    // busybox appears twice: once as an OS package with source busybox:1.36.1, and once as an app
    // with source busybox.
    assertEquals(new TreeSet<>(List.of("busybox 1.36.1 busybox busybox", "busybox 1.36.1 busybox:1.36.1 null")),
        moduleLines(data));
  }

  @Test
  void whiteoutRemovesOnlyTheNamedPathAndWhatLiesBelowIt() throws Exception {
    Path tar = dir.resolve("whiteout.tar");
    byte[] base = new TestImages.Layer()
        .file("opt/lib/a.jar", TestImages.jar("META-INF/maven/org.a/a/pom.properties", TestImages.pomProperties("org.a", "a", "1")))
        .file("opt/lib-extra/b.jar", TestImages.jar("META-INF/maven/org.b/b/pom.properties", TestImages.pomProperties("org.b", "b", "1")))
        .file("tools/c.jar", TestImages.jar("META-INF/maven/org.c/c/pom.properties", TestImages.pomProperties("org.c", "c", "1")))
        .bytes();
    // .wh.lib inside opt removes opt/lib and everything below it, but not its sibling
    // opt/lib-extra that shares the prefix. .wh.tools at the root removes tools.
    byte[] upper = new TestImages.Layer().file("opt/.wh.lib", "").file(".wh.tools", "").bytes();
    TestImages.imageTar(tar, "localhost/whiteout:1", base, upper);

    ScanOnDemandReportData data = scanLocal(tar.toString(), dir.resolve("storage"), "docker");

    assertEquals(new TreeSet<>(List.of("org.b:b 1 jar opt/lib-extra/b.jar")), moduleLines(data));
  }

  @Test
  void goModulesAreReadFromAWindowsBinary() throws Exception {
    Path tar = dir.resolve("pe.tar");
    TestImages.imageTar(tar, "localhost/pe:1", new TestImages.Layer()
        .file("app/goapp.exe", TestImages.goPe("path\texample.com/app\nmod\texample.com/app\t(devel)\t\n"
            + "dep\tgithub.com/pkg/errors\tv0.9.1\th1:abc=\n"))
        .bytes());

    ScanOnDemandReportData data = scanLocal(tar.toString(), dir.resolve("storage"), "docker");

    // Read once to tell it is Go and once for its modules, so the first read must leave it in place.
    assertEquals(new TreeSet<>(List.of("go:github.com/pkg/errors v0.9.1 golang app/goapp.exe")), moduleLines(data));
  }

  @Test
  void missingTarEndsInImageNotFoundText() {
    // A tar path that does not exist is reported as image not found, and the exception is kept as
    // the cause.
    ScanOnDemandReportData data = scanLocal(dir.resolve("missing.tar").toString(), dir, "docker");

    assertEquals(ScanUtils.scanErrorToStr(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND), data.getErrMsg());
    assertNull(data.getReport());
    assertInstanceOf(ContainerImageScanException.class, data.getCause());
  }

  @Test
  void failedSaveByTheRuntimeEndsInContainerApiText() throws Exception {
    // a runtime that holds every image but can't save any
    Path runtime = dir.resolve("runtime.sh");
    // The script exits 0 when its first argument is image, so the existence check passes. For
    // anything else it prints cannot save to stderr and exits 1.
    Files.writeString(runtime, "#!/bin/sh\n[ \"$1\" = image ] && exit 0\necho cannot save >&2\nexit 1\n");
    runtime.toFile().setExecutable(true);

    ScanOnDemandReportData data = scanLocal("localhost/app:1", dir, runtime.toString());

    assertEquals(ScanUtils.scanErrorToStr(ScanResult.ScanErrorCode.SCAN_ERR_CONTAINER_API), data.getErrMsg());
    // The runtime's stderr ends up in the message of the cause's cause.
    assertTrue(data.getCause().getCause().getMessage().contains("cannot save"));
  }
}
