package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Hash;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.hash.internal.JavaDigester;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.FileScanItem;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileScannerTest {

    @TempDir
    Path dir;

    static FileScanner scanner() {
        return new FileScanner(new DefaultDigester(new JavaDigester()), new Anonymizer());
    }

    static ScanSession session(Properties properties, ScanWriter writer, Map<String, String> env) {
        return new ScanSession(new Scan(new ScanConfiguration(properties)), writer, env);
    }

    static ScanSession session() {
        return session(new Properties(), null, new HashMap<>());
    }

    static Map<String, FileScanItem> byPath(ProjectScanItem container) {
        Map<String, FileScanItem> items = new LinkedHashMap<>();
        container.getItems().forEach(item -> items.put(item.getPath(), item));
        return items;
    }

    static Hash content(byte[] data) throws Exception {
        return new Hash(HashType.CONTENT, MessageDigest.getInstance("SHA-1").digest(data), null);
    }

    static byte[] classBytes(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    static byte[] zip(Object... namesAndData) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndData.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndData[i]));
                out.write(data(namesAndData[i + 1]));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] tar(Object... namesAndData) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
            for (int i = 0; i < namesAndData.length; i += 2) {
                byte[] data = data(namesAndData[i + 1]);
                TarArchiveEntry entry = new TarArchiveEntry((String) namesAndData[i]);
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    static byte[] data(Object data) {
        return data instanceof byte[] ? (byte[]) data : ((String) data).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static Path write(Path file, Object data) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, data(data));
    }

    /**
     * A docker-save image: two layers in manifest order, the second whiting out a file of the first.
     */
    static byte[] dockerImage(Object... extraFirstLayerEntries) throws IOException {
        List<Object> first = new ArrayList<>(List.of("etc/gone", "old", "etc/kept", "kept"));
        first.addAll(List.of(extraFirstLayerEntries));
        return tar("manifest.json", "[{\"Config\":\"cfg.json\",\"RepoTags\":[\"app:1\"],\"Layers\":[\"l1/layer.tar\",\"l2/layer.tar\"]}]",
                "cfg.json", "{\"rootfs\":{\"diff_ids\":[]}}",
                "l1/layer.tar", tar(first.toArray()),
                "l2/layer.tar", tar("etc/.wh.gone", "", "new.txt", "new"));
    }

    @Test
    void scanWalksFoldersAndArchivesAndAddsToTheSummary() throws Exception {
        byte[] classA = classBytes(Stats.class);
        byte[] jar = zip("A.class", classA, "lib/inner.jar", zip("B.class", classBytes(ScanUtils.class)));
        Path target = dir.resolve("target");
        write(target.resolve("a.txt"), "a");
        write(target.resolve("lib/app.jar"), jar);
        write(target.resolve("data.zip"), zip("x.txt", "x"));
        write(target.resolve("bundle.tar.gz"), gzip(tar("t/y.txt", "y")));
        write(target.resolve("image.tar"), dockerImage());

        ScanSession session = session();
        ProjectScanItem container = new ProjectScanItem("folder", "c");
        scanner().scan(new FileScanRequest(session).setContainer(container).setBasedir(dir.toFile())
                .addFile(target.toFile(), null, "id1"));

        Map<String, FileScanItem> items = byPath(container);
        assertEquals(List.of("target/a.txt", "target/bundle.tar.gz", "target/bundle.tar.gz/t/y.txt",
                "target/data.zip", "target/data.zip/x.txt", "target/image.tar",
                "target/image.tar/l2/layer.tar", "target/image.tar/l2/layer.tar/new.txt",
                "target/image.tar/l1/layer.tar", "target/image.tar/l1/layer.tar/etc/gone",
                "target/image.tar/l1/layer.tar/etc/kept", "target/image.tar/manifest.json",
                "target/lib/app.jar", "target/lib/app.jar/A.class", "target/lib/app.jar/lib/inner.jar",
                "target/lib/app.jar/lib/inner.jar/B.class"), new ArrayList<>(items.keySet()));
        assertEquals(content(data("a")), items.get("target/a.txt").getHashes().get(HashType.CONTENT));
        assertEquals(content(jar), items.get("target/lib/app.jar").getHashes().get(HashType.CONTENT));
        FileScanItem classItem = items.get("target/lib/app.jar/A.class");
        assertEquals(content(classA), classItem.getHashes().get(HashType.CONTENT));
        assertNotNull(classItem.getHashes().get(HashType.BYTECODE));
        assertNotNull(items.get("target/lib/app.jar/lib/inner.jar/B.class").getHashes().get(HashType.NOPKG_TYPE));
        assertNull(items.get("target/a.txt").getHashes().get(HashType.BYTECODE));
        assertTrue(container.getItems().stream().allMatch(item -> "id1".equals(item.getId()) && !item.isConsumed()));

        ScanSummary summary = session.getScan().getSummary();
        // files: a, y, x, new, gone, kept, manifest, A, B; archives: tar.gz, zip, image, 2 layers, 2 jars;
        // folders: target, lib, lib in app.jar, t, l2, l1, etc (l1), etc (l2, holding only the whiteout).
        assertEquals(List.of(9L, 2L, 7L, 8L, 0L, 0L), counts(summary));

        // A second request adds to the same summary; a single file is recorded under its own path.
        scanner().scan(new FileScanRequest(session).setContainer(container)
                .addFile(target.resolve("a.txt").toFile(), "named", "id2"));
        assertEquals(List.of(10L, 2L, 7L, 8L, 0L, 0L), counts(summary));
        assertEquals("id2", byPath(container).get("named").getId());
    }

    static List<Long> counts(ScanSummary summary) {
        return List.of(summary.getFiles(), summary.getClassFiles(), summary.getArchives(), summary.getDirectories(),
                summary.getInaccessibleFiles(), summary.getErrorCount());
    }
}
