/*
 * Tests how FileScanner handles container items across the two container processors. One processor
 * is chosen by a scanner-image variable and configured by the runtime, socket and registry
 * settings; the other is chosen by an item prefix and reads a saved tar or pulls from a registry.
 * The helpers scan, sources and scanAppImage run a one-item scan into a fresh ProjectScanItem and
 * read back the report's module sources. LogLines captures the info-level messages that show which
 * settings a processor used.
 */
package com.telralix.insight.scan.file;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.hash.internal.JavaDigester;
import com.telralix.insight.scan.model.FileScanItem;
import com.telralix.insight.scan.model.ProjectScanItem;

import com.telralix.insight.scan.container.image.LocalRegistry;
import com.telralix.insight.scan.container.image.PodmanImageTest;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanModule;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanRepoReport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import static com.telralix.insight.scan.file.FileScannerTest.counts;
import static com.telralix.insight.scan.file.FileScannerTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContainerFileScanTest {

    /**
     * Keeps the lines the processors log, which show the settings they hand to the scanner.
     */
    static class LogLines extends LegacyAbstractLogger {
        /**
         * Each call is formatted into one line; level, marker and throwable are discarded.
         */
        final List<String> lines = new ArrayList<>();

        @Override
        protected String getFullyQualifiedCallerName() {
            // Returns null, since the caller's class name is not used here.
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] arguments,
                                                   Throwable throwable) {
            // Fills the {} placeholders with the arguments, e.g. "Using runtime: {}" with "docker"
            // gives "Using runtime: docker".
            lines.add(MessageFormatter.basicArrayFormat(pattern, arguments));
        }

        /**
         * Trace and debug are off, so only info, warn and error messages reach lines.
         */
        public boolean isTraceEnabled() {
            return false;
        }

        public boolean isDebugEnabled() {
            return false;
        }

        public boolean isInfoEnabled() {
            return true;
        }

        public boolean isWarnEnabled() {
            return true;
        }

        public boolean isErrorEnabled() {
            return true;
        }
    }

    /**
     * Scans one item and gives the report JSON of the container's item, or null when none was recorded.
     */
    static JsonObject scan(ScanSession session, String item, LogLines log) {
        // Each call uses a new container, so the items it reads come from this scan only.
        ProjectScanItem container = new ProjectScanItem("images", "c");
        new FileScanner(new DefaultDigester(new JavaDigester()), new Anonymizer(), log)
                .scan(new FileScanRequest(session).setContainer(container).addFile(new File(item), item, "img"));
        List<FileScanItem> items = container.getItems();
        // A failed scan records no item, and the caller then gets null instead of an exception.
        if (items.isEmpty()) {
            return null;
        }
        // The scanned item itself is expected last, after any items found inside it.
        assertEquals(item, items.get(items.size() - 1).getPath());
        return JsonParser.parseString(items.get(items.size() - 1).getJson()).getAsJsonObject();
    }

    /**
     * A session that names a NeuVector scanner image, so "container:" items go to the NeuVector processor.
     */
    static ScanSession neuVectorSession(Map<String, String> env) {
        // Copies env so callers can pass an immutable Map.of and still have the scanner-image
        // entry added.
        Map<String, String> vars = new HashMap<>(env);
        vars.put(ContainerFileNeuVectorProcessor.NEXUS_CONTAINER_SCANNING_SCANNER_IMAGE, "scanner:latest");
        return session(new Properties(), null, vars);
    }

    @Test
    void neuVectorItemGivesTheScannerReportWithTheProcessorSettings() {
        // The defaults pull the scanner image with docker first, which fails without a Docker daemon.
        LogLines log = new LogLines();
        ScanSession docker = neuVectorSession(Map.of());
        // With default settings the scan fails without a Docker daemon, so no item is recorded.
        assertEquals(null, scan(docker, "container:test/app:1.0", log));
        assertTrue(log.lines.containsAll(List.of("Using runtime: docker",
                "Using socketMapping: /var/run/docker.sock:/var/run/docker.sock",
                "Invoking local scan for: container:test/app:1.0")), log.lines.toString());
        // Only the last of the six summary counters moves to one for the failed item.
        assertEquals(List.of(0L, 0L, 0L, 0L, 0L, 1L), counts(docker.getScan().getSummary()));

        // The stand-in for the scanner program as the runtime, with no scanner registry to pull from.
        String scanner = Path.of("stubs/neuvector-scanner").toAbsolutePath().toString();
        Map<String, String> standIn = Map.of("NEXUS_CONTAINER_SCANNING_RUNTIME", scanner,
                ContainerFileNeuVectorProcessor.NEXUS_CONTAINER_SCANNING_REGISTRY_URL, "");
        log.lines.clear();
        // getAsJsonObject is called straight on the result, so a failed scan shows up here as a
        // NullPointerException.
        JsonObject local = scan(neuVectorSession(standIn), "container:test/app:1.0", log).getAsJsonObject("report");
        assertEquals(List.of("test/app", "1.0"), List.of(local.get("repository").getAsString(), local.get("tag").getAsString()));
        // A reference with no registry yields a report with no registry field.
        assertFalse(local.has("registry"));
        assertEquals(0, local.getAsJsonArray("modules").size());
        assertTrue(log.lines.stream().anyMatch(line -> line.startsWith("Running container scan via: " + scanner + " run ")),
                log.lines.toString());

        log.lines.clear();
        Map<String, String> remoteEnv = new HashMap<>(standIn);
        // Setting the socket mapping replaces the docker socket default, as the log check below
        // shows.
        remoteEnv.put("NEXUS_CONTAINER_SOCKET_MAPPING", "/run/podman.sock");
        JsonObject remote = scan(neuVectorSession(remoteEnv), "container:http://127.0.0.1:5000/test/app:2.0", log)
                .getAsJsonObject("report");
        assertEquals(List.of("http://127.0.0.1:5000", "test/app", "2.0"), List.of(remote.get("registry").getAsString(),
                remote.get("repository").getAsString(), remote.get("tag").getAsString()));
        assertTrue(log.lines.containsAll(List.of("Using runtime: " + scanner, "Using socketMapping: /run/podman.sock")),
                log.lines.toString());

        // No repository named: the scanner's error message fails the item.
        ScanSession failing = neuVectorSession(standIn);
        // "container:" names no repository, so the scanner's error message fails the item and it
        // records nothing.
        assertEquals(null, scan(failing, "container:", log));
        assertTrue(log.lines.contains("No repository is named."), log.lines.toString());
        assertEquals(List.of(0L, 0L, 0L, 0L, 0L, 1L), counts(failing.getScan().getSummary()));
    }

    /**
     * Collects each module's source in report order; a report with no modules array throws.
     */
    static List<String> sources(JsonObject data) {
        List<String> sources = new ArrayList<>();
        data.getAsJsonObject("report").getAsJsonArray("modules")
                .forEach(m -> sources.add(m.getAsJsonObject().get("source").getAsString()));
        return sources;
    }

    /**
     * Scans the app image of StandaloneTest: its jars are hashed and leave the report, which keeps the
     * other packages.
     *
     * @return the sources of the report's modules
     */
    static List<String> scanAppImage(ScanSession session, String item) {
        ProjectScanItem container = new ProjectScanItem("images", "c");
        // No logger is passed here, unlike in scan.
        new FileScanner(new DefaultDigester(new JavaDigester()), new Anonymizer()).scan(new FileScanRequest(session)
                .setContainer(container).addFile(new File(item), item, "img"));
        Map<String, FileScanItem> items = FileScannerTest.byPath(container);
        String jar = item + ":opt/app/app.jar";
        // Items come in this order: the outer jar, the nested jar, the nested pom.properties, the
        // outer pom.properties, and last the image.
        assertEquals(List.of(jar, jar + "/BOOT-INF/lib/inner.jar",
                jar + "/BOOT-INF/lib/inner.jar/META-INF/maven/org.inner/inner/pom.properties",
                jar + "/META-INF/maven/com.example/app/pom.properties", item), new ArrayList<>(items.keySet()));
        // The jar carries a content hash, which is why the report can leave it out.
        assertTrue(items.get(jar).getHashes().containsKey(HashType.CONTENT));
        List<String> sources = sources(JsonParser.parseString(items.get(item).getJson()).getAsJsonObject());
        assertFalse(sources.contains("jar"), "hashed jars leave the report");
        assertTrue(sources.containsAll(List.of("debian:12", "npm", "golang", ".NET")), sources.toString());
        return sources;
    }

    @Test
    void containerItemOfAnImageInTheRuntimeIsScannedLocally(@TempDir Path dir) throws Exception {
        // Loads the fixture image into podman and tags it with the name the item refers to.
        String loaded = PodmanImageTest.load(dir, "filescan");
        PodmanImageTest.podman("tag", loaded, "localhost/test/app:1.0");
        try {
            scanAppImage(session(new Properties(), null, Map.of("NEXUS_CONTAINER_SCANNING_RUNTIME", "podman")),
                    "container:test/app:1.0");
        } finally {
            // Removes both tags and the loaded image even when the scan fails, so later runs start
            // from a clean store.
            PodmanImageTest.podman("rmi", "-f", "localhost/test/app:1.0", loaded, "localhost/scantest:1");
        }
    }

    @Test
    void sonatypeItemRecordsTheReportAndHashesTheImageJars(@TempDir Path dir) throws Exception {
        try (LocalRegistry registry = LocalRegistry.start(dir)) {
            Path tar = dir.resolve("app.tar");
            // Writes the app image to tar and also pushes it, so the same image can be scanned
            // from the file and from the registry.
            registry.pushAppImage(tar, "test/app:1.0");
            String prefix = ContainerFileSonatypeProcessor.CONTAINER_FILE_PREFIX;

            // The prefix followed by a file path scans the saved tar directly.
            List<String> sources = scanAppImage(session(), prefix + tar);

            // Only OS packages stay; the jars then are neither in the report nor hashed.
            Properties osOnly = new Properties();
            osOnly.setProperty("NEXUS_CONTAINER_INCLUDE_ONLY_OS_COMPONENTS", "true");
            JsonObject os = scan(session(osOnly, null, Map.of()), prefix + tar, new LogLines());
            // A Set is compared because only which sources remain matters, not their order or
            // count.
            assertEquals(Set.of("debian:12"), Set.copyOf(sources(os)));

            // The image pushed to the local registry.
            String remote = prefix + "http://" + registry.address() + "/test/app:1.0";
            JsonObject pulled = scan(session(), remote, new LogLines());
            JsonObject report = pulled.getAsJsonObject("report");
            assertEquals(List.of(registry.address(), "test/app", "1.0"), List.of(report.get("registry").getAsString(),
                    report.get("repository").getAsString(), report.get("tag").getAsString()));
            // Pulling the image yields the same sources, in the same order, as scanning the tar.
            assertEquals(sources, sources(pulled));
        }
    }

    @Test
    void emitterHashesNoJarThatALinkedFolderLeadsOutOfTheImage(@TempDir Path dir) throws Exception {
        Path image = Files.createDirectories(dir.resolve("image/layer"));
        Path host = Files.createDirectories(dir.resolve("host"));
        Files.writeString(Files.createDirectories(image.resolve("lib")).resolve("in.jar"), "inside");
        Files.writeString(host.resolve("out.jar"), "outside");
        // opt is a symbolic link to a folder outside the image root, so opt/out.jar resolves
        // outside it.
        Files.createSymbolicLink(image.resolve("opt"), host);
        List<RESTScanModule> modules = new ArrayList<>();
        // Both modules are reported as jars, and each full path points into the image folder.
        for (String file : List.of("lib/in.jar", "opt/out.jar")) {
            RESTScanModule module = new RESTScanModule();
            module.setSource("jar");
            module.setFile(file);
            module.setFullPath(image.resolve(file).toString());
            modules.add(module);
        }
        RESTScanRepoReport report = new RESTScanRepoReport();
        report.setModules(modules);
        ProjectScanItem container = new ProjectScanItem("images", "c");
        FileVisitor visitor = new FileVisitor(session(), container, "img", null, new Stats(),
                new DefaultDigester(new JavaDigester()), new Anonymizer(), new LogLines());

        // emit returns the files it hashed, relative to the image root.
        Set<String> hashed = new ContainerJavaBinaryEmitter(new LogLines()).emit(report, dir.resolve("image"), "img", visitor);

        assertEquals(Set.of("lib/in.jar"), hashed);
        // Only the jar inside the image becomes an item, with the "img" prefix followed by a
        // colon.
        assertEquals(List.of("img:lib/in.jar"), container.getItems().stream().map(FileScanItem::getPath).toList());
    }
}
