/*
 * Turns container image layers into per-layer records of selected files and application packages.
 * downloadLocalImage takes layers from a local image tar, while downloadRemoteImage fetches them
 * through a ContainerImageDownloader. In both, the layer list is reversed, each layer is unpacked
 * into its own directory, and processLayerFiles walks it with shouldSelect as the filter.
 * processIndividualFile then sends package databases to parsers and keeps other selected files as
 * raw bytes. Remote layers download in parallel on a fixed pool, each raced against a timer on a
 * separate scheduler, and putLayerRecords finally wraps each LayerFiles in a LayerRecord.
 */
package com.telralix.insight.scan.container.image.cvetools;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.DockerTarUtils;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.AppPackage;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.Apps;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Image {
    
    private static final Logger log = LoggerFactory.getLogger(Image.class);
    /**
     * Built with the platform separator so the prefix test in shouldSelect matches the relativized
     * paths that the file walk produces.
     */
    private static final String DOCKERFILE = CustomUtils.normalizePathSeparators("root/buildinfo/Dockerfile-");

    /**
     * Default timeout for downloading a single image layer, in minutes.
     * Used when no layerDownloadTimeoutMinutes is supplied, or when the
     * supplied value is out of valid range.
     */
    public static final int DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES = 10;

    /**
     * Maximum allowed per-request layer download timeout, in minutes
     * (4 hours). Values above this or below 1 minute fall back to the default.
     */
    public static final int MAX_LAYER_DOWNLOAD_TIMEOUT_MINUTES = 240;

    /**
     * Resolve a caller-supplied per-layer download timeout (in minutes)
     * into a concrete value honoring {@link #MAX_LAYER_DOWNLOAD_TIMEOUT_MINUTES}.
     * Returns the default when the input is null, non-positive, or above
     * the maximum.
     *
     * @param requestedTimeoutMinutes raw value from the request (may be null)
     * @return resolved timeout in minutes, never null or out of range
     */
    public static int resolveLayerDownloadTimeoutMinutes(Integer requestedTimeoutMinutes) {
        // A null input, a value below 1 or a value above the maximum gives the default. For
        // example, 0 gives 10, 300 gives 10, 1 gives 1 and 240 gives 240.
        if (requestedTimeoutMinutes == null) {
            return DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES;
        }
        int requested = requestedTimeoutMinutes;
        if (requested < 1 || requested > MAX_LAYER_DOWNLOAD_TIMEOUT_MINUTES) {
            log.warn(
                    "layerDownloadTimeoutMinutes={} is out of range [1..{}], falling back to {}",
                    requested,
                    MAX_LAYER_DOWNLOAD_TIMEOUT_MINUTES,
                    DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES);
            return DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES;
        }
        return requested;
    }

    /**
     * Any layer the tar does not hold is skipped with a warning, so the result can have fewer
     * entries than the input. The LinkedHashMap keeps the reversed order of the layer list.
     */
    public static Map<String, LayerRecord> downloadLocalImage(Path imageTarPath,
                                                              Path imageDirectory,
                                                              List<String> layers) throws ContainerImageScanException {
        // Walks backwards, skipping nulls, empties and repeats. For example, [a, b, a, ""] gives
        // [a, b]: the empty entry and the first a are dropped, and the later a is kept.
        List<String> downloads = buildDownloadsReverseDedupSkipNullEmpty(layers);
        Map<String, LayerRecord> cacheLayers = new LinkedHashMap<>();
        // Returns, for each digest it found, the directory it extracted into and that layer's
        // size.
        Map<String, DownloadLayerResult> layerInfo = DockerTarUtils.extractLocalLayers(imageTarPath, downloads, imageDirectory);
        Map<String, LayerFiles> lfs = new LinkedHashMap<>();
        for (String layer : downloads) {
            log.debug("local layer: {}", layer);
            if (!layerInfo.containsKey(layer)) {
                log.warn("Layer {} not found in local image tar", layer);
                continue;
            }
            String layerPath = layerInfo.get(layer).getLayerPath().toString();
            long size = layerInfo.get(layer).getSize();

            // imageDirectory is passed as the base directory for the package parsers, while the
            // walk covers only this layer's own directory.
            ProcessedLayerFiles processedFiles = processLayerFiles(layerPath, imageDirectory);
            lfs.put(layer, new LayerFiles(size, processedFiles.getFiles(), processedFiles.getApps()));
        }
        putLayerRecords(lfs, cacheLayers);
        return cacheLayers;
    }

    /**
     * The result is a HashMap, so layer order is not kept. It holds only the layers that
     * downloadLayers returned a result for.
     */
    public static Map<String, LayerRecord> downloadRemoteImage(ContainerImageDownloader contentDownloader, String name,
                                                               Path imgPath, List<String> layers, Map<String, Long> sizes,
                                                               int layerDownloadTimeoutMinutes)
            throws ContainerImageScanException {
        log.debug("name: {}", name);
        // Unlike the local variant, this keeps duplicates and does not skip nulls, so layers must
        // hold no null entry. For example, [a, "", b] gives [b, a].
        List<String> downloads = buildDownloadsReverseSkipEmpty(layers);
        log.debug("downloads: {}", downloads);
        Map<String, LayerRecord> cacheLayers = new HashMap<>();
        Map<String, LayerFiles> layerModules = getImageLayerIterate(contentDownloader, downloads, sizes, imgPath,
                layerDownloadTimeoutMinutes);
        // The summed size is only logged; callers receive just the records.
        long totalDownloaded = putLayerRecords(layerModules, cacheLayers);
        log.debug("total_downloaded: {}", totalDownloaded);
        return cacheLayers;
    }

    /**
     * Digests with no download result are passed over without a warning. A repeated digest is
     * processed again and replaces the earlier entry under the same key.
     */
    static Map<String, LayerFiles> getImageLayerIterate(ContainerImageDownloader contentDownloader, List<String> layers,
                                                        Map<String, Long> sizes, Path imgPath,
                                                        int layerDownloadTimeoutMinutes)
            throws ContainerImageScanException {
        Map<String, LayerFiles> lfs = new HashMap<>();
        Map<String, DownloadLayerResult> layerInfo = downloadLayers(contentDownloader, layers, sizes, imgPath,
                layerDownloadTimeoutMinutes);
        for (String layer : layers) {
            log.debug("layer: {}", layer);
            long size = 0;
            if (layerInfo.containsKey(layer)) {
                String layerPath = layerInfo.get(layer).getLayerPath().toString();
                size = layerInfo.get(layer).getSize();
                ProcessedLayerFiles processedFiles = processLayerFiles(layerPath, imgPath);
                lfs.put(layer, new LayerFiles(size, processedFiles.getFiles(), processedFiles.getApps()));
            }
        }
        return lfs;
    }

    static Map<String, DownloadLayerResult> downloadLayers(ContainerImageDownloader contentDownloader,
                                                           List<String> layers, Map<String, Long> sizes, Path imgPath,
                                                           int layerDownloadTimeoutMinutes)
            throws ContainerImageScanException {
        // Clamps the minute value into range first, so a bad request setting falls back to the
        // default rather than failing.
        return downloadLayers(contentDownloader, layers, sizes, imgPath,
                resolveLayerDownloadTimeoutMinutes(layerDownloadTimeoutMinutes),
                TimeUnit.MINUTES);
    }

    /**
     * Takes any duration and unit. Either this method throws, or every deduplicated digest has an
     * entry in the returned map.
     */
    static Map<String, DownloadLayerResult> downloadLayers(ContainerImageDownloader contentDownloader,
                                                           List<String> layers, Map<String, Long> sizes, Path imgPath,
                                                           long layerDownloadTimeout,
                                                           TimeUnit layerDownloadTimeoutUnit)
            throws ContainerImageScanException {
        log.info("Layer download timeout: {} {}", layerDownloadTimeout, layerDownloadTimeoutUnit.name().toLowerCase());
        // With no size map, every layer gets size 0 but the empty-layer shortcut stays off, so all
        // layers are downloaded.
        boolean bHasSizeInfo = sizes != null && !sizes.isEmpty();
        // The layer tasks put their results from the pool's threads at once.
        Map<String, DownloadLayerResult> results = new ConcurrentHashMap<>();
        Map<String, Long> layerMap = new HashMap<>();
        // dedup and skip empty digests
        for (String layer : layers) {
            // A digest seen twice is downloaded once, and an empty one never, so layers must hold
            // no null entry. Example: sizes {a:5} with layers [a, b] gives a:5 and b:0, and b is
            // then treated as an empty layer.
            if (!layerMap.containsKey(layer) && !layer.isEmpty()) {
                layerMap.put(layer, bHasSizeInfo ? sizes.getOrDefault(layer, 0L) : 0);
            }
        }
        // Largest first, so the biggest downloads get a pool thread earliest.
        List<LayerSize> layerBySizes = sortLayersBySize(layerMap);
        // Sized to the processor count; shut down in the finally block below.
        ExecutorService executor = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors());
        // The timers have a thread of their own, so they fire even while every download thread
        // is stalled.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        try {
            for (LayerSize layerSize : layerBySizes) {
                String layerDigest = layerSize.layer;
                final long layerSizeNumber = layerSize.getSize();
                // The timer future only ever fails, so whichever finishes first decides: either
                // the task's own outcome or a TimeoutException. The countdown starts at
                // submission, so time spent queued for a pool thread counts toward the limit.
                futures.add(
                        CompletableFuture.runAsync(
                                () -> {
                                    // The sanitized digest becomes a directory name under imgPath;
                                    // the blob is saved and extracted there.
                                    Path layerPath = imgPath.resolve(CustomUtils.sanitizePathname(layerDigest));
                                    File tarFile = null;
                                    try {
                                        // A listed size of zero means there is nothing to fetch.
                                        // An empty directory is created, so later walks still find
                                        // a path for the layer.
                                        if (bHasSizeInfo && layerSizeNumber == 0) {
                                            // Handle empty layer
                                            Files.createDirectories(layerPath);
                                            results.put(layerDigest, new DownloadLayerResult(layerDigest, layerPath, 0, 0,
                                                    null));
                                            return;
                                        }
                                        tarFile = downloadRemoteLayer(contentDownloader, layerDigest, layerPath);
                                        // The extracted byte count becomes the record's size, and
                                        // the size from the size map becomes its tarSize.
                                        long uncompressedSize = DockerTarUtils.extractPlainTarAll(layerPath.toString(), tarFile);
                                        results.put(layerDigest,
                                                new DownloadLayerResult(layerDigest, layerPath, uncompressedSize, layerSizeNumber, null));
                                    } catch (Exception e) {
                                        // The digest is put into the message so the failing layer
                                        // can be named once the exception surfaces from the join
                                        // below.
                                        throw new CompletionException(
                                                "Open image layer fail:" + layerDigest, e);
                                    } finally {
                                        // Removes the downloaded tar whether or not extraction
                                        // worked. The extracted directory stays for
                                        // processLayerFiles.
                                        if (tarFile != null && tarFile.exists()) {
                                            tarFile.delete();
                                        }
                                    }
                                }, executor).applyToEither(timeoutAfter(layerDownloadTimeout, layerDownloadTimeoutUnit,
                                timer), Function.identity()));
            }
            // allOf finishes only once every future has finished. Since each one is bounded by its
            // timer, the wait ends about one timeout after the last submission.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } catch (Exception e) {
            log.error("Could not download layers", e);
            throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_FILE_SYSTEM, e);
        } finally {
            // Interrupts tasks still running after losing the race to their timer, and drops
            // timers that have not fired, so neither pool keeps threads alive.
            executor.shutdownNow();
            timer.shutdownNow();
        }
        return results;
    }

    /**
     * Returns a future that only ever completes exceptionally, with a TimeoutException after the
     * given delay. A pending timer is dropped when the given executor is shut down.
     */
    static CompletableFuture<Void> timeoutAfter(long timeout, TimeUnit unit,
                                                ScheduledExecutorService executor) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // The countdown starts now, at call time, not when the raced task begins running.
        executor.schedule(
                () -> result.completeExceptionally(
                        new TimeoutException(timeout + " " + unit.name().toLowerCase() + " timeout")),
                timeout, unit);
        return result;
    }

    static File downloadRemoteLayer(ContainerImageDownloader contentDownloader, String digest,
                                    Path layerPath) throws IOException, DigestException {
        // Creates the layer directory before the download so the downloader has a place to write
        // the blob; this succeeds if the directory already exists.
        Files.createDirectories(layerPath);
        File result = contentDownloader.downloadLayerBlob(digest, layerPath);
        log.info("Downloaded layer blob: {}", digest);
        return result;
    }

    static List<LayerSize> sortLayersBySize(Map<String, Long> layerMap) {
        // An empty map gives an immutable empty list.
        if (layerMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<LayerSize> layers = new ArrayList<>();
        for (Map.Entry<String, Long> entry : layerMap.entrySet()) {
            layers.add(new LayerSize(entry.getKey(), entry.getValue()));
        }
        // sort in descending order
        layers.sort(Comparator.comparingLong(LayerSize::getSize).reversed());
        return layers;
    }

    /**
     * Follows symbolic links at any depth, but keeps only regular files whose real location lies
     * under the root's real location. Keys are layer-relative paths and values are full paths. The
     * predicate gets the relative path first.
     */
    static Map<String, String> selectiveFilesFromPath(String rootPath,
                                                      BiPredicate<String, String> predicate) throws IOException {
        Map<String, String> data = new HashMap<>();
        Path root = Paths.get(rootPath);
        // Resolved once for the whole walk. If the root cannot be resolved, its absolute
        // normalized form is used for the containment test.
        Path realRoot = realPathOrNormalized(root);
        Files.walkFileTree(root, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
                new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // A link to a file outside the layer resolves out of realRoot and is
                        // skipped. Path.startsWith compares whole name elements, so a sibling such
                        // as layer2 is not inside layer.
                        if (attrs.isRegularFile() && resolvesInside(realRoot, file)) {
                            // Relativized against the walked root, not realRoot, because walked
                            // paths are spelled under root.
                            String relativePath = root.relativize(file).toString();
                            if (predicate.test(relativePath, file.toString())) {
                                data.put(relativePath, file.toString());
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        log.error("Error visiting file: {}", file, exc);
                        return FileVisitResult.CONTINUE;
                    }
                });
        return data;
    }

    private static Path realPathOrNormalized(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * A file whose real path cannot be resolved, such as a broken link, counts as outside and is
     * excluded.
     */
    private static boolean resolvesInside(Path realRoot, Path file) {
        try {
            return file.toRealPath().startsWith(realRoot);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps only P:, V: and o: lines plus blank lines; in the apk installed database the blank
     * lines separate package records. A missing file gives an empty array, and a read error gives
     * null, which processLayerFiles then leaves out.
     */
    static byte[] getApkPackages(String fullpath) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Path path = Paths.get(fullpath);
        if(!Files.exists(path)) {
            log.error("File does not exist: {}", fullpath);
            return buffer.toByteArray();
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path.toFile()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("P:") || line.startsWith("V:") ||
                        line.startsWith("o:") || line.isEmpty()) {
                    buffer.write(line.getBytes());
                    // Each kept line is trimmed and ends with the platform line separator.
                    buffer.write(System.lineSeparator().getBytes());
                }
            }
        } catch (IOException e) {
            log.error("Error reading apk packages file", e);
            return null;
        }
        return buffer.toByteArray();
    }

    private static List<String> buildDownloadsReverseDedupSkipNullEmpty(List<String> layers) {
        Set<String> seen = new HashSet<>();
        List<String> downloads = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            String layer = layers.get(i);
            if (layer == null) continue;
            if (layer.isEmpty()) continue;
            if (seen.add(layer)) {
                downloads.add(layer);
            }
        }
        return downloads;
    }

    private static List<String> buildDownloadsReverseSkipEmpty(List<String> layers) {
        List<String> downloads = new ArrayList<>();
        for (int i = layers.size() - 1; i >= 0; i--) {
            String layer = layers.get(i);
            if (!layer.isEmpty()) {
                downloads.add(layer);
            }
        }
        return downloads;
    }

    /**
     * size is the extracted byte count and tarSize the size from the request's size map; both are
     * 0 for an empty layer. Both constructions in this file pass a null err.
     */
    public static class DownloadLayerResult {
        private final String layer;
        private final Path layerPath;
        private final long size;
        private final long tarSize;
        private final Exception err;

        public DownloadLayerResult(String layer, Path layerPath, long size, long tarSize, Exception err) {
            this.layer = layer;
            this.layerPath = layerPath;
            this.size = size;
            this.tarSize = tarSize;
            this.err = err;
        }

        public String getLayer() {
            return layer;
        }

        public Path getLayerPath() {
            return layerPath;
        }

        public long getSize() {
            return size;
        }

        public long getTarSize() {
            return tarSize;
        }

        public Exception getErr() {
            return err;
        }
    }

    /**
     * Holds one layer's outputs: raw or parsed file bytes keyed by layer-relative path, and the
     * application packages gathered from the same layer.
     */
    static class ProcessedLayerFiles {
        private final Map<String, byte[]> files;
        private final Map<String, List<AppPackage>> apps;

        public ProcessedLayerFiles(Map<String, byte[]> files, Map<String, List<AppPackage>> apps) {
            this.files = files;
            this.apps = apps;
        }

        public Map<String, byte[]> getFiles() {
            return files;
        }

        public Map<String, List<AppPackage>> getApps() {
            return apps;
        }
    }

    /**
     * Failing to walk the layer aborts it with SCAN_ERR_PACKAGE. A single file that fails is
     * logged and skipped, so one bad file does not lose the layer.
     */
    static ProcessedLayerFiles processLayerFiles(String layerPath, Path baseDir) throws ContainerImageScanException {
        Map<String, String> pathMap;
        try {
            // The lambda receives (relative, full) from the walk and swaps them to match
            // shouldSelect's (full, relative) parameters.
            pathMap = selectiveFilesFromPath(layerPath, (path, fullpath) -> shouldSelect(fullpath, path));
        } catch (Exception e) {
            throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_PACKAGE, e);
        }
        Map<String, byte[]> layerFiles = new HashMap<>();
        // One accumulator per layer; application package files add to it as a side effect of
        // processIndividualFile.
        Apps layerApps = new Apps(true);
        for (Map.Entry<String, String> entry : pathMap.entrySet()) {
            String filename = entry.getKey();
            String fullpath = entry.getValue();
            byte[] data = null;
            try {
                data = processIndividualFile(filename, fullpath, baseDir, layerApps);
            } catch(Exception e) {
                log.warn("Failed to process file {} from {}", filename, fullpath, e);
                continue;
            }
            // Null means the file was taken in as an application package, or an apk read failed;
            // neither has bytes to store.
            if (data != null) {
                layerFiles.put(filename, data);
            }
        }
        return new ProcessedLayerFiles(layerFiles, layerApps.getPkgs());
    }

    /**
     * Branch order decides files that match more than one rule: RPM database files, then dpkg
     * status or its directory, then the apk database, then application package files, which return
     * null. Anything else selected is returned as raw bytes, such as manifests and Dockerfiles.
     */
    static byte[] processIndividualFile(String filename, String fullpath, Path baseDir, Apps layerApps) throws Exception {            
        if (ScanUtils.RPM_PKG_Files.contains(filename)) {
            return ScanUtils.getRpmPackages(fullpath, "", baseDir);
        } else if (filename.equals(ScanUtils.DPKG_STATUS) || filename.startsWith(ScanUtils.DPKG_STATUS_DIR)) {
            return ScanUtils.getDpkgStatus(fullpath, "");
        } else if (filename.equals(CustomUtils.normalizePathSeparators("lib/apk/db/installed"))) {
            return getApkPackages(fullpath);
        } else if (Apps.isAppsPkgFile(filename, fullpath)) {
            layerApps.extractAppPkg(filename, fullpath, baseDir);
            return null;
        } else {
            return Files.readAllBytes(Paths.get(fullpath));
        }
    }

    /**
     * A key already in dest is replaced. The total sums LayerFiles sizes; for example, layers of
     * 100 and 250 give 350.
     */
    private static long putLayerRecords(Map<String, LayerFiles> source, Map<String, LayerRecord> dest) {
        long total = 0;
        for (Map.Entry<String, LayerFiles> e : source.entrySet()) {
            LayerFiles lf = e.getValue();
            dest.put(e.getKey(), new LayerRecord(lf));
            total += lf.getSize();
        }
        return total;
    }

    /**
     * fullpath receives the full on-disk path and path the layer-relative one. Every test except
     * the second argument of isAppsPkgFile uses the relative path. The Dockerfile test is a prefix
     * match, so any root/buildinfo/Dockerfile-* file is selected.
     */
    private static boolean shouldSelect(String fullpath, String path) {
        // A content manifest is selected only when it both starts with the manifest prefix and
        // ends in .json.
        return ScanUtils.OSPKG_FILES.contains(path) ||
                Apps.isAppsPkgFile(path, fullpath) ||
                path.startsWith(ScanUtils.DPKG_STATUS_DIR) ||
                (path.startsWith(CveSearch.CONTENT_MANIFEST) && path.endsWith(".json")) ||
                path.startsWith(DOCKERFILE) || Apps.isRlangPackage(path);
    }

    /**
     * Represents the size of a container image layer.
     * This class is used to hold metadata about the size of a specific layer in a container image,
     * identified by its unique layer ID.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LayerSize {
        private final String layer;
        private final long size;

        /**
         * Pairs a digest with its listed size so sortLayersBySize can order downloads; a layer
         * with no listed size carries 0.
         */
        public LayerSize(String layer, long size) {
            this.layer = layer;
            this.size = size;
        }

        public String getLayer() {
            return layer;
        }

        public long getSize() {
            return size;
        }
    }
}
