/*
 * Runs FileScanner end to end on files written to a temporary folder. A request names a container
 * and files, the scanner walks folders and nested archives, and it records one FileScanItem per
 * file or archive on that container. It also adds counts to the summary held by the session's
 * Scan. Helpers build the scanner, the session, in-memory zip, tar and gzip archives, and the
 * expected SHA-1 content hash. The tests compare item paths in scan order, per-item hashes and
 * ids, and the six summary counters, including how several requests feed one summary and how a
 * module scan hands its item to a ScanWriter.
 */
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
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

    /**
     * Builds a fresh scanner on each call; the digester pairs DefaultDigester with JavaDigester,
     * so class files get bytecode hashes as well as content hashes.
     */
    static FileScanner scanner() {
        return new FileScanner(new DefaultDigester(new JavaDigester()), new Anonymizer());
    }

    /**
     * The session owns a Scan built from the given properties, so those properties act as scan
     * configuration, such as the include and exclude patterns used below; a null writer leaves
     * module items on the Scan itself.
     */
    static ScanSession session(Properties properties, ScanWriter writer, Map<String, String> env) {
        return new ScanSession(new Scan(new ScanConfiguration(properties)), writer, env);
    }

    static ScanSession session() {
        return session(new Properties(), null, new HashMap<>());
    }

    /**
     * Keys items by path in the order the container holds them, so keySet gives the scan order; if
     * a path appears twice, only its last item is kept.
     */
    static Map<String, FileScanItem> byPath(ProjectScanItem container) {
        Map<String, FileScanItem> items = new LinkedHashMap<>();
        container.getItems().forEach(item -> items.put(item.getPath(), item));
        return items;
    }

    /**
     * Builds the CONTENT hash the scanner should produce: a plain SHA-1 over the bytes, with null
     * as the third argument.
     */
    static Hash content(byte[] data) throws Exception {
        return new Hash(HashType.CONTENT, MessageDigest.getInstance("SHA-1").digest(data), null);
    }

    /**
     * Reads the compiled class file of a class on the test classpath, which gives the digester
     * real bytecode to parse; what the class itself does plays no part.
     */
    static byte[] classBytes(Class<?> type) throws IOException {
        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * Arguments alternate entry name and content, with names at even indexes; an odd count makes
     * the read of the missing content fail.
     */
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
                // A tar entry needs its size before it is opened, or the stream rejects the
                // written bytes as more than the entry holds.
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Content may be raw bytes, used as they are, or a String, encoded as UTF-8; any other type
     * fails the cast.
     */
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

    /**
     * Creates missing parent folders first, so the tests can write nested paths in one call.
     */
    static Path write(Path file, Object data) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, data(data));
    }

    /**
     * A docker-save image: two layers in manifest order, the second whiting out a file of the first.
     */
    static byte[] dockerImage(Object... extraFirstLayerEntries) throws IOException {
        // Extra entries go after the two fixed ones, in the first layer only; the second layer
        // always holds the whiteout for etc/gone plus new.txt.
        List<Object> first = new ArrayList<>(List.of("etc/gone", "old", "etc/kept", "kept"));
        first.addAll(List.of(extraFirstLayerEntries));
        // The manifest lists the layer tars in the order l1 then l2, and cfg.json has an empty
        // diff_ids list.
        return tar("manifest.json", "[{\"Config\":\"cfg.json\",\"RepoTags\":[\"app:1\"],\"Layers\":[\"l1/layer.tar\",\"l2/layer.tar\"]}]",
                "cfg.json", "{\"rootfs\":{\"diff_ids\":[]}}",
                "l1/layer.tar", tar(first.toArray()),
                "l2/layer.tar", tar("etc/.wh.gone", "", "new.txt", "new"));
    }

    /**
     * Scans one folder holding a plain file, a jar with a nested jar, a zip, a gzipped tar and a
     * docker-save image, then adds a second request to the same session.
     */
    @Test
    void scanWalksFoldersAndArchivesAndAddsToTheSummary() throws Exception {
        byte[] classA = classBytes(Stats.class);
        // The outer jar holds a class and an inner jar with another class, so the walk goes two
        // archive levels deep and both classes get hashed.
        byte[] jar = zip("A.class", classA, "lib/inner.jar", zip("B.class", classBytes(ScanUtils.class)));
        Path target = dir.resolve("target");
        write(target.resolve("a.txt"), "a");
        write(target.resolve("lib/app.jar"), jar);
        write(target.resolve("data.zip"), zip("x.txt", "x"));
        write(target.resolve("bundle.tar.gz"), gzip(tar("t/y.txt", "y")));
        write(target.resolve("image.tar"), dockerImage());

        ScanSession session = session();
        ProjectScanItem container = new ProjectScanItem("folder", "c");
        // Basedir is the temp folder and no name is given, so item paths are relative to basedir
        // and start with target/; id1 is copied onto every item.
        scanner().scan(new FileScanRequest(session).setContainer(container).setBasedir(dir.toFile())
                .addFile(target.toFile(), null, "id1"));

        Map<String, FileScanItem> items = byPath(container);
        // Expected order: entries in name order, each archive directly followed by its contents.
        // The image lists the second manifest layer before the first, cfg.json and the .wh.gone
        // whiteout get no item, and etc/gone from the first layer is still listed.
        assertEquals(List.of("target/a.txt", "target/bundle.tar.gz", "target/bundle.tar.gz/t/y.txt",
                "target/data.zip", "target/data.zip/x.txt", "target/image.tar",
                "target/image.tar/l2/layer.tar", "target/image.tar/l2/layer.tar/new.txt",
                "target/image.tar/l1/layer.tar", "target/image.tar/l1/layer.tar/etc/gone",
                "target/image.tar/l1/layer.tar/etc/kept", "target/image.tar/manifest.json",
                "target/lib/app.jar", "target/lib/app.jar/A.class", "target/lib/app.jar/lib/inner.jar",
                "target/lib/app.jar/lib/inner.jar/B.class"), new ArrayList<>(items.keySet()));
        // Content hashes cover the stored bytes, so the jar's hash equals the SHA-1 of the zip
        // bytes written above.
        assertEquals(content(data("a")), items.get("target/a.txt").getHashes().get(HashType.CONTENT));
        assertEquals(content(jar), items.get("target/lib/app.jar").getHashes().get(HashType.CONTENT));
        FileScanItem classItem = items.get("target/lib/app.jar/A.class");
        assertEquals(content(classA), classItem.getHashes().get(HashType.CONTENT));
        // Class entries get bytecode hashes, including NOPKG_TYPE for the class two archives deep;
        // the text file gets none.
        assertNotNull(classItem.getHashes().get(HashType.BYTECODE));
        assertNotNull(items.get("target/lib/app.jar/lib/inner.jar/B.class").getHashes().get(HashType.NOPKG_TYPE));
        assertNull(items.get("target/a.txt").getHashes().get(HashType.BYTECODE));
        // Every item carries the request's id, and none is flagged consumed, since this is a plain
        // file request.
        assertTrue(container.getItems().stream().allMatch(item -> "id1".equals(item.getId()) && !item.isConsumed()));

        ScanSummary summary = session.getScan().getSummary();
        // files: a, y, x, new, gone, kept, manifest, A, B; archives: tar.gz, zip, image, 2 layers, 2 jars;
        // folders: target, lib, lib in app.jar, t, l2, l1, etc (l1), etc (l2, holding only the whiteout).
        assertEquals(List.of(9L, 2L, 7L, 8L, 0L, 0L), counts(summary));

        // A second request adds to the same summary; a single file is recorded under its own path.
        scanner().scan(new FileScanRequest(session).setContainer(container)
                .addFile(target.resolve("a.txt").toFile(), "named", "id2"));
        // Only the files counter grows, from 9 to 10: a single text file adds no archive, class
        // file or folder.
        assertEquals(List.of(10L, 2L, 7L, 8L, 0L, 0L), counts(summary));
        // When a name is given, the single file's path is that name, not its location under
        // target.
        assertEquals("id2", byPath(container).get("named").getId());
    }

    /**
     * Fixed order used by every count assertion: files, class files, archives, folders,
     * inaccessible files, errors.
     */
    static List<Long> counts(ScanSummary summary) {
        return List.of(summary.getFiles(), summary.getClassFiles(), summary.getArchives(), summary.getDirectories(),
                summary.getInaccessibleFiles(), summary.getErrorCount());
    }

    @Test
    void includesExcludesAndUnreadableFilesNarrowTheWalk() throws Exception {
        Path target = dir.resolve("t");
        write(target.resolve("f.txt"), "f");
        write(target.resolve("keep/a.txt"), "a");
        write(target.resolve("keep/b.log"), "b");
        write(target.resolve("keep/c.bin"), "c");
        write(target.resolve("keep/z.zip"), zip("in.txt", "i", "in.log", "l"));
        write(target.resolve("skip/d.txt"), "d");
        write(target.resolve("other/e.txt"), "e");
        // Root reads every file, so a file that can't be read is one that isn't there.
        Files.createSymbolicLink(target.resolve("keep/dangling.txt"), dir.resolve("missing"));
        Properties properties = new Properties();
        // Both keep and skip are included, but the exclude removes skip, and other matches no
        // include, so only keep is entered below the root.
        properties.setProperty("dirIncludes", "keep, skip");
        properties.setProperty("dirExcludes", "skip");
        // Includes keep txt, log and zip, then the exclude drops log, and c.bin matches no
        // include; the same patterns apply inside z.zip, so in.log is dropped there too.
        properties.setProperty("fileIncludes", "**.txt,**.log,**.zip");
        properties.setProperty("fileExcludes", "**.log");
        ScanSession session = session(properties, null, new HashMap<>());
        ProjectScanItem container = new ProjectScanItem("folder", "c");

        scanner().scan(new FileScanRequest(session).setContainer(container).addFile(target.toFile(), "t", null));

        // f.txt sits directly in the scanned root and is still listed, so the folder patterns do
        // not keep it out.
        assertEquals(List.of("t/f.txt", "t/keep/a.txt", "t/keep/z.zip", "t/keep/z.zip/in.txt"),
                new ArrayList<>(byPath(container).keySet()));
        // Worked counts: f, a and in.txt make 3 files; z.zip is the one archive; the root and keep
        // make 2 folders; the dangling link is the one inaccessible file and gets no item.
        assertEquals(List.of(3L, 0L, 1L, 2L, 1L, 0L), counts(session.getScan().getSummary()));
    }

    @Test
    void npmManifestsCarryTheirDependencyTrees() throws Exception {
        Path target = dir.resolve("web");
        write(target.resolve("package.json"), "{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"^1.0.0\"}}");
        // A v1 yarn lockfile in which a resolves to 1.0.0 and depends on b, which resolves to
        // 2.0.0.
        write(target.resolve("yarn.lock"), "# yarn lockfile v1\n\n\na@^1.0.0:\n  version \"1.0.0\"\n"
                + "  dependencies:\n    b \"^2.0.0\"\n\nb@^2.0.0:\n  version \"2.0.0\"\n");
        write(target.resolve("lib/package.json"), "{\"name\":\"lib\",\"version\":\"2.0.0\",\"dependencies\":{\"ms\":\"2.1.3\"}}");
        // In the v3 packages map, the empty key is the root package and jest is marked dev.
        write(target.resolve("lib/package-lock.json"), "{\"name\":\"lib\",\"version\":\"2.0.0\",\"lockfileVersion\":3,"
                + "\"packages\":{\"\":{\"name\":\"lib\",\"version\":\"2.0.0\",\"dependencies\":{\"ms\":\"2.1.3\"},"
                + "\"devDependencies\":{\"jest\":\"1.0.0\"}},\"node_modules/ms\":{\"version\":\"2.1.3\"},"
                + "\"node_modules/jest\":{\"version\":\"1.0.0\",\"dev\":true}}}");
        ProjectScanItem container = new ProjectScanItem("folder", "c");

        scanner().scan(new FileScanRequest(session()).setContainer(container).addFile(target.toFile(), "web", null));

        Map<String, FileScanItem> items = byPath(container);
        // Items for npm manifests carry JSON; for yarn.lock it is a tree keyed by package name,
        // with a version and nested dependencies for each entry.
        JsonObject yarn = JsonParser.parseString(items.get("web/yarn.lock").getJson()).getAsJsonObject();
        JsonObject a = yarn.getAsJsonObject("dependencies").getAsJsonObject("a");
        assertEquals("1.0.0", a.get("version").getAsString());
        assertEquals("2.0.0", a.getAsJsonObject("dependencies").getAsJsonObject("b").get("version").getAsString());
        JsonObject lock = JsonParser.parseString(items.get("web/lib/package-lock.json").getJson()).getAsJsonObject();
        // The dev-only jest is left out of the lockfile's dependencies, so only ms remains.
        assertEquals(Set.of("ms"), lock.getAsJsonObject("dependencies").keySet());
        JsonObject packageJson = JsonParser.parseString(items.get("web/package.json").getJson()).getAsJsonObject();
        // package.json keeps the declared range rather than a resolved version.
        assertEquals("^1.0.0", packageJson.getAsJsonObject("dependencies").get("a").getAsString());
        // Manifests are not class files, so they get no bytecode hash.
        assertNull(items.get("web/lib/package.json").getHashes().get(HashType.BYTECODE));
    }

    @Test
    void moduleScanPutsTheModuleWithItsDependenciesOnTheScanOrThroughTheWriter() throws Exception {
        Path base = dir.resolve("base");
        Path moduleDir = base.resolve("mod");
        // The consumed jar lies outside base, and its item path turns out to be just its file
        // name.
        File consumed = write(dir.resolve("repo/dep.jar"), zip("X.class", classBytes(Stats.class))).toFile();
        File produced = write(moduleDir.resolve("target/out.txt"), "out").toFile();
        List<Object> writes = new ArrayList<>();
        // Records each open and close call with its arguments, in call order, so the sequence can
        // be checked below.
        ScanWriter writer = new ScanWriter() {
            @Override
            public void openProjectScanItem(ProjectScanItem item, File dir) {
                writes.add(item);
                writes.add(dir);
            }

            @Override
            public void closeProjectScanItem(File dir) {
                writes.add(dir);
            }
        };

        // Runs once without a writer and once with one; each pass uses a new session, so counts
        // start from zero, while writes fills only in the second pass.
        for (ScanWriter scanWriter : java.util.Arrays.asList(null, writer)) {
            ScanSession session = session(new Properties(), scanWriter, new HashMap<>());
            // The first dependency is direct with one child, the second indirect with a null child
            // list; the consumed jar is tied to g:dep:1 and the produced file to the module id.
            scanner().scan(new ModuleScanRequest(session, "maven", "g:mod:1", moduleDir.toFile(), base.toFile())
                    .addDependency("g:dep:1", List.of("g:child:1"), true)
                    .addDependency("g:other:1", null, false)
                    .addConsumedFile(consumed, "g:dep:1")
                    .addProducedFile(produced, "g:mod:1"));

            ProjectScanItem module;
            // Without a writer, the module item is added to the Scan's own items.
            if (scanWriter == null) {
                assertEquals(1, session.getScan().getItems().size());
                module = session.getScan().getItems().get(0);
            } else {
                assertTrue(session.getScan().getItems().isEmpty());
                // With a writer, the Scan stays empty; the writer sees open with the module item
                // and module folder, then close with the same folder, and nothing else.
                assertEquals(List.of(writes.get(0), moduleDir.toFile(), moduleDir.toFile()), writes);
                module = (ProjectScanItem) writes.get(0);
            }
            // The module path is the module folder relative to base.
            assertEquals("mod", module.getPath());
            Dependency dep = module.getDependencies().get(0);
            Dependency other = module.getDependencies().get(1);
            // A null child list comes back as an empty list of size 0.
            assertEquals(List.of("g:dep:1", true, "g:child:1", "g:other:1", false, 0),
                    List.of(dep.getId(), dep.isDirect(), dep.getDependencies().get(0).getId(),
                            other.getId(), other.isDirect(), other.getDependencies().size()));
            Map<String, FileScanItem> items = byPath(module);
            // The produced file's path is relative to base, while the consumed jar keeps only its
            // name, and its entries follow it.
            assertEquals(List.of("dep.jar", "dep.jar/X.class", "mod/target/out.txt"), new ArrayList<>(items.keySet()));
            // The consumed flag and the dependency id reach the entry inside the jar, not only the
            // jar itself.
            assertTrue(items.get("dep.jar/X.class").isConsumed());
            assertEquals("g:dep:1", items.get("dep.jar/X.class").getId());
            assertFalse(items.get("mod/target/out.txt").isConsumed());
            assertEquals("g:mod:1", items.get("mod/target/out.txt").getId());
            // X.class and out.txt make 2 files, X.class is the 1 class file, dep.jar is the 1
            // archive, and no folders are counted because only files were added.
            assertEquals(List.of(2L, 1L, 1L, 0L, 0L, 0L), counts(session.getScan().getSummary()));
        }
    }
}
