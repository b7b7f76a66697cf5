/*
 * Receives the callbacks of a file walk over one target and turns each archive, file and container
 * reference into a FileScanItem added to the container. setRoot must come first, since every path
 * is taken relative to that root. Those paths are then filtered by include and exclude globs read
 * from the scan configuration. Files are hashed through the digester, class files with the Java
 * hash types as well, and npm manifests also carry their dependency tree as JSON. The shared Stats
 * counters record the folders, archives, files and unreadable entries met.
 */
package com.telralix.insight.scan.file;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;
import com.telralix.insight.scan.hash.internal.JavaDigester;
import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.model.FileScanItem;
import com.telralix.insight.scan.model.ProjectScanItem;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.apache.commons.lang3.StringUtils;

/**
 * Records what a {@link FileWalker} meets in one target as items of the container: each file and
 * archive with its hashes, under the prefix followed by its path inside the target.
 */
public class FileVisitor {
    /**
     * Plain files and archives get the content hash only.
     */
    private static final Set<HashType> CONTENT_HASH_TYPES = EnumSet.of(HashType.CONTENT);
    /**
     * Starts with the content hash; the static block adds JavaDigester's types, so class files get
     * both.
     */
    private static final Set<HashType> CLASS_HASH_TYPES = EnumSet.of(HashType.CONTENT);

    static {
        CLASS_HASH_TYPES.addAll(JavaDigester.SUPPORTED_HASH_TYPES);
    }

    private final ScanSession scanSession;
    private final ProjectScanItem container;
    private final String prefix;
    private final String id;
    private final boolean consumed;
    private final Stats stats;
    private final Digester digester;
    private final Anonymizer anonymizer;
    private final Logger log;

    private final List<PathMatcher> dirIncludes;
    private final List<PathMatcher> dirExcludes;
    private final List<PathMatcher> fileIncludes;
    private final List<PathMatcher> fileExcludes;

    /**
     * Set by setRoot before the walk. getPathInTarget dereferences it, so visiting without it
     * throws a NullPointerException.
     */
    private TFile root;

    public FileVisitor(final ScanSession scanSession, final ProjectScanItem container, final String prefix,
                       final String id, final Stats stats, final Digester digester, final Anonymizer anonymizer,
                       final Logger log) {
        // Delegates with consumed set to false.
        this(scanSession, container, prefix, id, false, stats, digester, anonymizer, log);
    }

    /**
     * @param consumed marks the items as files the module consumes
     */
    public FileVisitor(final ScanSession scanSession, final ProjectScanItem container, final String prefix,
                       final String id, final boolean consumed, final Stats stats, final Digester digester,
                       final Anonymizer anonymizer, final Logger log) {
        this.scanSession = scanSession;
        this.container = container;
        this.prefix = prefix;
        this.id = id;
        this.consumed = consumed;
        this.stats = stats;
        this.digester = digester;
        this.anonymizer = anonymizer;
        this.log = log;

        // Each property is a comma-separated glob list, compiled once per visitor. A missing
        // property gives an empty list.
        final Properties properties = scanSession.getScan().getConfiguration().getProperties();
        this.dirIncludes = getPatterns(properties, "dirIncludes");
        this.dirExcludes = getPatterns(properties, "dirExcludes");
        this.fileIncludes = getPatterns(properties, "fileIncludes");
        this.fileExcludes = getPatterns(properties, "fileExcludes");
    }

    public Digester getDigester() {
        return digester;
    }

    public Anonymizer getAnonymizer() {
        return anonymizer;
    }

    public ScanSession getScanSession() {
        return scanSession;
    }

    /**
     * The container this visitor adds its items to.
     */
    public ProjectScanItem getContainer() {
        return container;
    }

    void setRoot(final TFile root) {
        this.root = root;
    }

    /**
     * Counts and records an archive, or counts a folder; says whether the walker goes into it. The
     * target itself is always entered.
     */
    boolean enterDirectory(final TFile dir) throws IOException {
        final String path = getPathInTarget(dir);
        if (dir.isArchive()) {
            // An archive is a file, so it is filtered with the file patterns, not the folder ones.
            // The target itself, with its empty path, is never filtered.
            if (!path.isEmpty() && !shouldScan(path, fileIncludes, fileExcludes)) {
                return false;
            }
            // The archive's own bytes, not the folder TrueZip makes of it.
            final Map<HashType, IMatchable> hashes = digest(dir.toNonArchiveFile(), CONTENT_HASH_TYPES);
            // An archive that can't be read is neither recorded nor entered.
            if (hashes == null) {
                return false;
            }
            stats.archives.incrementAndGet();
            record(path, hashes);
            return true;
        }
        // Folders are only counted; they are never recorded as items.
        if (!path.isEmpty() && !shouldScan(path, dirIncludes, dirExcludes)) {
            return false;
        }
        stats.directories.incrementAndGet();
        return true;
    }

    /**
     * A folder that can't be listed.
     */
    void inaccessible(final TFile dir) {
        log.warn("Unable to list {}", dir);
        stats.inaccessibleFiles.incrementAndGet();
    }

    void visitFile(final TFile file) throws IOException {
        // Container references are handled before any include or exclude test, so the patterns
        // never skip them.
        if (AbstractContainerFileProcessor.isContainerFile(file)) {
            visitContainer(file);
            return;
        }
        final String path = getPathInTarget(file);
        if (!path.isEmpty() && !shouldScan(path, fileIncludes, fileExcludes)) {
            return;
        }
        // Decided by the name alone: "A.class" gets the Java hashes as well as the content hash.
        final boolean classFile = file.getName().endsWith(".class");
        final Map<HashType, IMatchable> hashes = digest(file, classFile ? CLASS_HASH_TYPES : CONTENT_HASH_TYPES);
        if (hashes == null) {
            return;
        }
        stats.files.incrementAndGet();
        if (classFile) {
            stats.classFiles.incrementAndGet();
        }
        final FileScanItem item = record(path, hashes);
        // The item is already added by record, so if readManifest throws, the item stays recorded
        // without JSON. For files that are not manifests the JSON is null.
        item.setJson(readManifest(file));
    }

    /**
     * The file test the yarn reader hands to JavascriptPackageJsonProcessor.readPackageJsonGivenSibling:
     * the file's path inside the target against the file includes and excludes.
     */
    boolean shouldScanFile(final File file) {
        String path = getPathInTarget(file);
        // Outside the target, the bare file name is matched instead, e.g. "package.json".
        if (path == null) {
            path = file.getName();
        }
        return shouldScan(path, fileIncludes, fileExcludes);
    }

    private void visitContainer(final TFile file) {
        // A "container:" item goes to NeuVector only when the session names its scanner image.
        final AbstractContainerFileProcessor processor =
                file.getPath().startsWith(ContainerFileNeuVectorProcessor.CONTAINER_FILE_PREFIX)
                        && scanSession.getEnvVar(ContainerFileNeuVectorProcessor.NEXUS_CONTAINER_SCANNING_SCANNER_IMAGE) != null
                        ? new ContainerFileNeuVectorProcessor(log, scanSession)
                        : new ContainerFileSonatypeProcessor(log, scanSession);
        // A failing scan throws, so the item is not recorded.
        final String json = processor.process(file, this);
        // A container scan counts as one file.
        stats.files.incrementAndGet();
        // Recorded under the prefix alone, with an empty hash map; the JSON report is its only
        // content.
        final FileScanItem item = new FileScanItem(anonymizer.anonymize(prefix), new EnumMap<>(HashType.class), id, consumed);
        item.setJson(json);
        container.addItem(item);
    }

    /**
     * The hashes that were made, or null when the file can't be read, which is counted.
     */
    private Map<HashType, IMatchable> digest(final TFile file, final Set<HashType> types) throws IOException {
        // A path that is not a regular file, or can't be read, is counted as inaccessible rather
        // than thrown.
        if (!file.isFile() || !file.canRead()) {
            log.warn("Unable to read {}", file);
            stats.inaccessibleFiles.incrementAndGet();
            return null;
        }
        final Map<HashType, IMatchable> digests;
        try (InputStream in = new TFileInputStream(file)) {
            digests = digester.digest(in, file.getName(), types);
        } catch (IOException e) {
            // A read failure part way through counts the same as an unreadable file.
            log.warn("Unable to read {}: {}", file, e.getMessage());
            stats.inaccessibleFiles.incrementAndGet();
            return null;
        } catch (Exception e) {
            // Any other failure of the digester stops the walk, as an IOException naming the file.
            throw new IOException("Unable to hash " + file, e);
        }
        final Map<HashType, IMatchable> hashes = new EnumMap<>(HashType.class);
        // Types the digester could not compute come back null and are left out, so the map holds
        // only real hashes.
        for (Map.Entry<HashType, IMatchable> entry : digests.entrySet()) {
            if (entry.getValue() != null) {
                hashes.put(entry.getKey(), entry.getValue());
            }
        }
        return hashes;
    }

    private FileScanItem record(final String path, final Map<HashType, IMatchable> hashes) {
        final String itemPath;
        // Example: prefix "app" with path "lib/a.jar" gives "app/lib/a.jar". An empty prefix gives
        // "lib/a.jar", and the target's own empty path gives "app".
        if (StringUtils.isEmpty(prefix)) {
            itemPath = path;
        } else if (path.isEmpty()) {
            itemPath = prefix;
        } else {
            itemPath = prefix + "/" + path;
        }
        // The joined path is anonymized as a whole, prefix included.
        final FileScanItem item = new FileScanItem(anonymizer.anonymize(itemPath), hashes, id, consumed);
        container.addItem(item);
        return item;
    }

    /**
     * The JSON of an npm manifest, or null for any other file.
     */
    private String readManifest(final TFile file) throws IOException {
        // Matched on the exact file name, so "Package.json" or a renamed lock file gets no JSON.
        switch (file.getName()) {
            case "yarn.lock":
                // YarnReaderFactory picks the reader for this lock file. shouldScanFile decides
                // whether the sibling package.json may be read.
                final NpmDependencies yarnDependencies =
                        YarnReaderFactory.getInstance(file).read(file, this::shouldScanFile);
                return new NpmDependencies.NpmDependenciesSerializer().serialize(yarnDependencies).toString();
            case "package-lock.json":
            case "npm-shrinkwrap.json":
                // Gson reports malformed JSON with an unchecked exception, which leaves this
                // method and visitFile.
                try (Reader reader = new InputStreamReader(new TFileInputStream(file), StandardCharsets.UTF_8)) {
                    final JsonElement json = JsonParser.parseReader(reader);
                    final NpmDependencies npmDependencies =
                            new NpmDependencies.NpmDependenciesDeserializer().deserialize(json, false);
                    return new NpmDependencies.NpmDependenciesSerializer().serialize(npmDependencies).toString();
                }
            case "package.json":
                return new JavascriptPackageJsonProcessor().process(file);
            default:
                return null;
        }
    }

    /**
     * The path below the walk's target with '/' separators, "" for the target, or null for a file
     * outside it.
     */
    private String getPathInTarget(final File file) {
        // Example: with root "/t", "/t/a/b.jar" gives "a/b.jar" and "/t" gives "".
        final String rootPath = root.getPath();
        final String filePath = file.getPath();
        if (filePath.equals(rootPath)) {
            return "";
        }
        // The separator is part of the test, so "/t/a" is inside "/t" but "/tx/a" is not.
        if (!filePath.startsWith(rootPath + File.separator)) {
            return null;
        }
        return filePath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
    }

    private static boolean shouldScan(final String path, final List<PathMatcher> includes,
                                      final List<PathMatcher> excludes) {
        return (includes.isEmpty() || matches(path, includes)) && !matches(path, excludes);
    }

    private static boolean matches(final String path, final List<PathMatcher> patterns) {
        for (PathMatcher pattern : patterns) {
            if (pattern.matches(Paths.get(path))) {
                return true;
            }
        }
        return false;
    }

    private static List<PathMatcher> getPatterns(final Properties properties, final String name) {
        final List<PathMatcher> patterns = new ArrayList<>();
        for (String pattern : StringUtils.split(StringUtils.defaultString(properties.getProperty(name)), ',')) {
            if (StringUtils.isNotBlank(pattern)) {
                patterns.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern.trim()));
            }
        }
        return patterns;
    }
}
