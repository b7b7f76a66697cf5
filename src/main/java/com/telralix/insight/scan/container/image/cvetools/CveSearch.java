package com.telralix.insight.scan.container.image.cvetools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.tools.jib.api.ImageReference;
import com.google.cloud.tools.jib.api.InvalidImageReferenceException;
import com.telralix.clm.dto.model.container.image.ContainerImageTelemetryMetrics;
import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.DockerTarUtils;
import com.telralix.insight.scan.container.image.detectors.AppFeatureVersion;
import com.telralix.insight.scan.container.image.detectors.FeatureFile;
import com.telralix.insight.scan.container.image.detectors.FeatureVersion;
import com.telralix.insight.scan.container.image.detectors.Features;
import com.telralix.insight.scan.container.image.detectors.NamespaceDetector;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.downloader.jib.JibContainerImageDownloader;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.AppPackage;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ImageInfo;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.Registry;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Scans one container image. A remote scan downloads layers through the downloader; a local scan
 * exports the image to a TAR through the container runtime. Layer files are then merged, OS
 * features and apps are detected, and everything is reported as a ScanResult.
 */
public class CveSearch {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private final ContainerImageDownloader contentDownloader;
  private final Path imageDirectory;
  private final String imageReferenceName;

  private final String runtime;
  private final String containerRuntimeSocket; // Path to socket (optional)
  private boolean isInvokedByIntegrations;
  private boolean isRemoteScanRequest;
  private final int layerDownloadTimeoutMinutes;

  /**
   * Creates a CveSearch instance with default layer download timeout.
   *
   * @param registry registry URL
   * @param imageReferenceName image name with tag or digest
   * @param registryUsername username for registry authentication, can be null
   * @param registryPassword password for registry authentication, can be null
   * @param storageDirectory directory where to download the container image
   * @throws ContainerImageScanException in case registry, image, etc. is malformed
   */
  public CveSearch(
      String registry,
      String imageReferenceName,
      String registryUsername,
      String registryPassword,
      Path storageDirectory,
      ContainerImageDownloader containerImageDownloader,
      boolean isRemoteScanRequest,
      String runtime,
      boolean isInvokedByIntegrations)
      throws ContainerImageScanException {
    // Defaults the per-layer download timeout to 10 minutes.
    this(
        registry,
        imageReferenceName,
        registryUsername,
        registryPassword,
        storageDirectory,
        containerImageDownloader,
        isRemoteScanRequest,
        runtime,
        isInvokedByIntegrations,
        Image.DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES);
  }

  /**
   * Creates a CveSearch instance with custom layer download timeout.
   *
   * @param registry registry URL
   * @param imageReferenceName image name with tag or digest
   * @param registryUsername username for registry authentication, can be null
   * @param registryPassword password for registry authentication, can be null
   * @param storageDirectory directory where to download the container image
   * @param layerDownloadTimeoutMinutes timeout in minutes for individual layer downloads
   * @throws ContainerImageScanException in case registry, image, etc. is malformed
   */
  public CveSearch(
      String registry,
      String imageReferenceName,
      String registryUsername,
      String registryPassword,
      Path storageDirectory,
      ContainerImageDownloader containerImageDownloader,
      boolean isRemoteScanRequest,
      String runtime,
      boolean isInvokedByIntegrations,
      int layerDownloadTimeoutMinutes)
      throws ContainerImageScanException {
    // No runtime socket is passed on, so the runtime is reached without an explicit socket path.
    this(
        registry,
        imageReferenceName,
        registryUsername,
        registryPassword,
        storageDirectory,
        containerImageDownloader,
        isRemoteScanRequest,
        runtime,
        isInvokedByIntegrations,
        layerDownloadTimeoutMinutes,
        null);
  }

  public CveSearch(
      String registry,
      String imageReferenceName,
      String registryUsername,
      String registryPassword,
      Path storageDirectory,
      ContainerImageDownloader containerImageDownloader,
      boolean isRemoteScanRequest,
      String runtime,
      boolean isInvokedByIntegrations,
      int layerDownloadTimeoutMinutes,
      String containerRuntimeSocket)
      throws ContainerImageScanException {
    this.layerDownloadTimeoutMinutes = layerDownloadTimeoutMinutes;
    this.isRemoteScanRequest = isRemoteScanRequest;
    this.isInvokedByIntegrations = isInvokedByIntegrations;
    this.containerRuntimeSocket = containerRuntimeSocket;

    // remote scan unless integrations ask for a local image
    boolean isRemoteImageScan = !isInvokedByIntegrations || isRemoteScanRequest;

    // A supplied downloader always wins, even for a local scan; scanImage then takes registry,
    // repository and tag from it instead of parsing the reference.
    if (containerImageDownloader != null) {
      this.contentDownloader = containerImageDownloader;
    } else if (isRemoteImageScan) {
      this.contentDownloader =
          new JibContainerImageDownloader(registry, imageReferenceName, registryUsername, registryPassword);
    } else {
      // A null downloader marks the local case. scanImage relies on this, so the remote branch
      // there never runs with a null downloader while both places compute the flag the same way.
      this.contentDownloader = null;
    }

    // Each instance gets its own temp directory; unpacked layers and any exported TAR are written
    // there.
    imageDirectory = CustomUtils.createTempDirectory(storageDirectory, "container-image-");
    log.debug("Created temporal directory for the image: {}", imageDirectory);
    this.imageReferenceName = imageReferenceName;
    this.runtime = runtime;
    log.info("Runtime for the image: {}", runtime);
  }

  public ScanResult scanImage() throws ContainerImageScanException {
    final ContainerImageTelemetryMetrics telemetryMetrics = new ContainerImageTelemetryMetrics();
    final StopWatch stopWatch = StopWatch.createStarted();
    var result = new ScanResult();
    result.setProvider(ScanResult.ScanProvider.Sonatype);
    result.setError(ScanResult.ScanErrorCode.SCAN_ERR_NONE);
    // Metadata comes from the downloader whenever one exists, independent of the remote/local
    // flag.
    if (contentDownloader != null) {
      // Remote case
      result.setRegistry(contentDownloader.getRegistry());
      result.setRepository(contentDownloader.getImageFullName());
      String tag = contentDownloader.getTag();
      if (tag != null) {
        result.setTag(tag);
      }
    } else {
      // Local case: Parse the image reference string
      try {
        ImageReference imageRef = ImageReference.parse(imageReferenceName);
        result.setRegistry(imageRef.getRegistry());
        result.setRepository(imageRef.getRepository());
        // Digest-only references carry no tag, so the tag stays unset.
        imageRef.getTag().ifPresent(result::setTag);
      } catch (InvalidImageReferenceException e) {
        // If parsing fails, registry and repository stay unset
        log.warn("Could not parse image reference: {}", imageReferenceName, e);
      }
    }
    log.debug("Image Reference:{}", imageReferenceName);
    result.setLayers(new ArrayList<>());
    result.setScanTypesRequested(new ScanResult.ScanTypeMap(true, false));
    var layerFiles = new HashMap<String, LayerFiles>();

    // Determine the image scan type based on the provided flags
    boolean isRemoteImageScan = !isInvokedByIntegrations || isRemoteScanRequest;

    ImageInfo info;
    Map<String, LayerRecord> layerRecords;

    if (isRemoteImageScan) {
      log.info("Commencing a remote image scan for: {}", imageReferenceName);
      // Download Image from registry
      info = Registry.getImageInfo(contentDownloader);
      String fullName = contentDownloader.getImageFullName();
      layerRecords =
          Image.downloadRemoteImage(
              contentDownloader, fullName, imageDirectory, info.getLayers(), info.getSizes(), layerDownloadTimeoutMinutes);
    } else {
      // STEP 1. Export Docker image as TAR file
      Path imageTarPath = getOrCreateImageTar(runtime);
      log.info("Commencing a local image scan for: {}", imageReferenceName);
      // STEP 2. Inspect Local Image from tar file.
      info = Registry.getLocalImageInfo(imageTarPath);
      // STEP 3. Unpack Local Image to temp directory.
      layerRecords = Image.downloadLocalImage(imageTarPath, imageDirectory, info.getLayers());
    }

    for (var entry : layerRecords.entrySet()) {
      String id = entry.getKey();
      LayerRecord lr = entry.getValue();
      layerFiles.put(id, lr.getModules());
      // Image size is the sum of the module sizes of all downloaded layers.
      result.setSize(result.getSize() + lr.getModules().getSize());
    }
    result.setImageID(info.getId());
    result.setDigest(info.getDigest());
    result.setCmds(info.getCmds());
    result.setEnvs(info.getEnvs());
    log.debug(
        "scan remote image: layers={}, id={}, digest={}, size={}",
        info.getLayers().size(),
        info.getId(),
        info.getDigest(),
        result.getSize());
    List<String> layers = info.getLayers();

    // An empty layer list only warns. The scan continues with empty maps and reports whatever
    // detection finds in no files.
    if (layers.isEmpty()) {
      log.warn("No layers found for image: {}", imageReferenceName);
    }

    // Build the image file map, starting from the base layer
    Map<String, String> fileMap = new HashMap<>();
    log.debug("build image map");
    // Walks from the first (base) layer up to the last, skipping empty layer ids, so the whiteouts
    // of a layer remove the files of the layers below it.
    for (int i = 0; i < layers.size(); i++) {
      if (!layers.get(i).isEmpty()) {
        Path layerPath = imageDirectory.resolve(CustomUtils.sanitizePathname(layers.get(i)));
        try {
          Tools.collectImageFileMap(layerPath.toString(), fileMap);
        } catch (Exception e) {
          log.error("virtual image map: layer={}", layerPath, e);
          // A failing layer stops the map build, so upper layers are never added. Apps that exist
          // only there are filtered out below.
          break;
        }
      }
    }

    // merge layers
    boolean gotFirstCpe = false;
    List<String> contentSets = new ArrayList<>();
    Map<String, FeatureFile> mergedFiles = new HashMap<>();
    Map<String, List<AppFeatureVersion>> mergedApps = new HashMap<>();

    // This walks from the top layer down, the reverse of the map build above. For packages the
    // topmost layer that has a filename keeps it.
    for (int l = layers.size() - 1; l >= 0; l--) {
      String layer = layers.get(l);
      var lf = layerFiles.get(layer);
      if (lf != null) {
        // Check if layer has RPM packages
        boolean hasRpmPackages = false;
        // Computed up front because HashMap order can yield the manifest before the RPM database
        // files of the same layer.
        for (String filename : lf.getPkgs().keySet()) {
          if (ScanUtils.RPM_PKG_Files.contains(filename)) {
            hasRpmPackages = true;
            break;
          }
        }

        for (var entry : lf.getPkgs().entrySet()) {
          String filename = entry.getKey();
          byte[] data = entry.getValue();

          // check duplication
          if (!mergedFiles.containsKey(filename)) {
            // Check for content manifest file
            if (filename.startsWith(CONTENT_MANIFEST) && filename.endsWith(".json")) {
              // Only pick CPE from layer with RPM packages (first occurrence)
              if (hasRpmPackages && !gotFirstCpe) {
                mergedFiles.put(filename, new FeatureFile(data, false));
                gotFirstCpe = true;
                // Extract Content_sets from manifest file content
                if (data != null && data.length > 0) {
                  extractContentSetsFromManifest(data, filename, contentSets);
                }
              }
              // Skip remaining CPE files if already got one or layer has no RPM packages
              continue;
            }

            mergedFiles.put(filename, new FeatureFile(data, false));
          }
        }
        // merge AppPackages but only by selected filename from FileMap
        for (Map.Entry<String, List<AppPackage>> entry : lf.getApps().entrySet()) {
          String filename = entry.getKey();
          List<AppPackage> apps = entry.getValue();

          // The leading separator makes the key match fileMap paths. For example
          // "usr/lib/a.jar:inner.jar" is looked up as "/usr/lib/a.jar".
          String fpath = filename.startsWith(File.separator) ? filename : File.separator + filename;
          // Strip the nested entry part after ':' to look up the archive itself
          int pos = fpath.indexOf(":");
          if (pos > 0) {
            fpath = fpath.substring(0, pos);
          }
          // Apps whose archive path is absent from fileMap are dropped.
          String ref = fileMap.get(fpath);
          if (ref == null) {
            // filter out
            continue;
          }

          // The topmost layer that yields a non-empty list keeps the filename. Empty lists are not
          // stored, so a lower layer can still supply apps.
          if (mergedApps.containsKey(filename)) {
            continue;
          }
          List<AppFeatureVersion> afvs = new ArrayList<>();
          for (AppPackage a : apps) {
            afvs.add(new AppFeatureVersion(a, new ArrayList<>(), false));
          }

          if (!afvs.isEmpty()) {
            mergedApps.put(filename, afvs);
          }
        }
      }
    }

    List<AppFeatureVersion> appFVs = new ArrayList<>();
    for (List<AppFeatureVersion> afvs : mergedApps.values()) {
      appFVs.addAll(afvs);
    }

    result.setContentSets(contentSets);

    // No namespace is forced, so it is detected from the merged package files.
    var scanResultInternal = doScan(new LayerScanFiles(mergedFiles, appFVs), null);

    if (scanResultInternal.getNamespace() != null && scanResultInternal.getNamespace().getName() != null) {
      result.setModules(
          feature2Module(
              scanResultInternal.getNamespace().getName(),
              scanResultInternal.features,
              scanResultInternal.apps));
      telemetryMetrics.setBaseOs(scanResultInternal.getNamespace().getName());
    } else {
      // Without a namespace, OS features are reported with an empty source.
      result.setModules(feature2Module("", scanResultInternal.features, scanResultInternal.apps));
    }

    if (info.getCreated() != null) {
      // Formatted in the system default zone with its offset, so the same instant prints
      // differently on hosts in other zones.
      result.setCreated(
          DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(info.getCreated().atZone(ZoneId.systemDefault())));
    }

    stopWatch.stop();
    telemetryMetrics.setScanDurationMilliseconds(stopWatch.getTime(TimeUnit.MILLISECONDS));
    // Counts OS features and apps together.
    telemetryMetrics.setComponentsCount((long) result.getModules().size());
    telemetryMetrics.setManifestMediaType(info.getManifestMediaType());
    result.setContainerImageTelemetryMetrics(telemetryMetrics);
    return result;
  }

  /**
   * Appends the text entries of the top-level "content_sets" array. For {"content_sets":["a",1]}
   * only "a" is added. A missing or non-array field changes nothing. Parse failures are logged,
   * not thrown.
   */
  static void extractContentSetsFromManifest(byte[] data, String filename, List<String> contentSets) {
    try {
      JsonNode contentSetsNode = MAPPER.readTree(data).path("content_sets");
      if (contentSetsNode.isArray()) {
        for (JsonNode node : contentSetsNode) {
          if (node.isTextual()) {
            contentSets.add(node.asText());
          }
        }
      }
    } catch (IOException e) {
      log.warn("Failed to parse content_sets from content manifest: {}", filename, e);
    }
  }

  /**
   * Wraps getFeatures in a new ScanResultInternal.
   */
  ScanResultInternal doScan(LayerScanFiles lsfs, Features.Namespace imageNs) throws ContainerImageScanException {
    // got the packages, apps, and os-info from the layer
    // detect package features

    ScanResultInternal featuresResult = getFeatures(lsfs, imageNs);
    return new ScanResultInternal(
        featuresResult.getFeatures(), featuresResult.getNamespace(), featuresResult.getApps());
  }

  /**
   * A given imageNs takes precedence, but the namespace is still detected from the packages either
   * way. Features are detected with a null name when neither yields one.
   */
  ScanResultInternal getFeatures(LayerScanFiles lsfs, Features.Namespace imageNs) {
    Features.Namespace namespace = null;

    // detect namespace again from the merged layers
    Features.Namespace layerNs = NamespaceDetector.detectNamespace(lsfs.getPkgs());
    if (imageNs != null) {
      namespace = imageNs;
    } else {
      namespace = layerNs;
    }
    String nsName = null;
    if (namespace != null) {
      nsName = namespace.getName();
    }

    List<FeatureVersion> features = Features.detectFeatures(nsName, lsfs.getPkgs());
    for (var ft : features) {
      // add nginx or openssl to apps if installed
      if ("nginx".equals(ft.getPackage())) {
        AppPackage nginx =
            new AppPackage(
                "nginx", "nginx", ft.getVersion(), "nginx");
        AppFeatureVersion app = new AppFeatureVersion(nginx, new ArrayList<>(), ft.isInBase());
        // This appends to the caller's app list. The returned result shares that same list, so the
        // added apps show up in scanImage's modules.
        lsfs.getApps().add(app);
        continue;
      }
      if ("openssl".equals(ft.getPackage()) && namespace == null) {
        // only try to detect openssl separate app if namespace is NOT detected
        String ver = ft.getVersion();
        AppPackage ssl = new AppPackage("openssl", "openssl", ver, "openssl");
        AppFeatureVersion app = new AppFeatureVersion(ssl, new ArrayList<>(), ft.isInBase());
        lsfs.getApps().add(app);
        // rename the feature so openssl is reported as an app only
        ft.setPackage("opensslxx");
        continue;
      }
      // without a detected namespace, BusyBox becomes the namespace and a separate app
      if ("busybox".equals(ft.getPackage()) && namespace == null) {
        namespace = new Features.Namespace("busybox:" + ft.getVersion());
        log.debug("BusyBox: {}", namespace);
        String ver = ft.getVersion();
        AppPackage bbox = new AppPackage("busybox", "busybox", ver, "busybox");
        AppFeatureVersion app = new AppFeatureVersion(bbox, new ArrayList<>(), ft.isInBase());
        lsfs.getApps().add(app);
      }
    }
    log.debug(
        "apps: {}, features: {}, namespace: {}",
        lsfs.getApps().size(),
        features.size(),
        namespace);

    return new ScanResultInternal(features, namespace, lsfs.getApps());
  }

  /**
   * Keeps the text up to the second dot. "1.2.3-r0" becomes "1.2", and "1.2" is unchanged. A name
   * starting with a dot is returned as is.
   */
  String removeSubVersion(String name) {
    // keep only the first two version groups
    int firstDot = name.indexOf('.');
    if (firstDot > 0) {
      int secondDot = name.indexOf('.', firstDot + 1);
      if (secondDot > 0) {
        name = name.substring(0, secondDot);
      }
    }
    return name;
  }

  List<ScanResult.ScanModule> feature2Module(
      String namespace, List<FeatureVersion> features, List<AppFeatureVersion> apps) {
    // OS features are listed first, then apps.
    List<ScanResult.ScanModule> modules = new ArrayList<>(features.size() + apps.size());

    for (var f : features) {
      var m = new ScanResult.ScanModule();
      m.setName(f.getPackage());
      m.setVersion(f.getVersion());
      m.setSource(namespace);
      for (var mv : f.getModuleVuls()) {
        var cve = new ScanResult.ScanModuleVul();
        cve.setName(mv.getName());
        cve.setStatus(mv.getStatus());
        m.getVuls().add(cve);
      }
      modules.add(m);
    }
    for (var app : apps) {
      var m = new ScanResult.ScanModule();
      m.setName(app.getAppPackage().getModuleName());
      m.setFile(app.getAppPackage().getFileName());
      m.setFullPath(app.getAppPackage().getFullPath());
      m.setVersion(app.getAppPackage().getVersion());
      m.setSource(app.getAppPackage().getAppName());
      m.setQualifier(app.getAppPackage().getQualifier());
      m.setExtension(app.getAppPackage().getExtension());
      for (var mv : app.getModuleVuls()) {
        var cve = new ScanResult.ScanModuleVul();
        cve.setName(mv.getName());
        cve.setStatus(mv.getStatus());
        m.getVuls().add(cve);
      }
      modules.add(m);
    }

    return modules;
  }

  /**
   * Uses platform separators so the startsWith check matches the package keys on every OS.
   */
  static final String CONTENT_MANIFEST =
      CustomUtils.normalizePathSeparators("root/buildinfo/content_manifests");
  private static final Logger log = LoggerFactory.getLogger(CveSearch.class);

  static class LayerScanFiles {
    private Map<String, FeatureFile> pkgs; // FilePaths -> file content
    private List<AppFeatureVersion> apps; // array of AppPackage with moduleVuls => empty at first

    public LayerScanFiles(Map<String, FeatureFile> pkgs, List<AppFeatureVersion> apps) {
      this.pkgs = pkgs;
      this.apps = apps;
    }

    public Map<String, FeatureFile> getPkgs() {
      return pkgs;
    }

    public void setPkgs(Map<String, FeatureFile> pkgs) {
      this.pkgs = pkgs;
    }

    public List<AppFeatureVersion> getApps() {
      return apps;
    }

    public void setApps(List<AppFeatureVersion> apps) {
      this.apps = apps;
    }
  }

  static class ScanResultInternal {
    private List<FeatureVersion> features;
    private Features.Namespace namespace;
    private List<AppFeatureVersion> apps;

    public ScanResultInternal(
        List<FeatureVersion> features, Features.Namespace namespace, List<AppFeatureVersion> apps) {
      this.features = features;
      this.namespace = namespace;
      this.apps = apps;
    }

    public List<FeatureVersion> getFeatures() {
      return features;
    }

    public Features.Namespace getNamespace() {
      return namespace;
    }

    public List<AppFeatureVersion> getApps() {
      return apps;
    }
  }

  /**
   * Returns the directory where the container image is downloaded.
   *
   * @return image directory
   */
  public Path getImageDirectory() {
    return imageDirectory;
  }

  /**
   * Saves a local image to a TAR file.
   * @param runtime The container runtime to use.
   * @return Path to the saved TAR file.
   * @throws ContainerImageScanException if an API call to the container runtime fails.
   */
  private Path tarDockerImage(String runtime) throws ContainerImageScanException {
    // Slashes and colons are replaced so the reference becomes one file name. For example
    // "repo/app:1.0" becomes "repo_app_1.0.tar".
    String tarFileName = imageReferenceName.replace('/', '_').replace(':', '_') + ".tar";
    Path outTar = imageDirectory.resolve(tarFileName);
    try {
      DockerTarUtils.saveLocalImageTar(imageReferenceName, outTar, runtime, containerRuntimeSocket);
      log.info("Saved local Docker image TAR at {}", outTar);
      return outTar;
    } catch (IOException e) {
      log.error("Failed to save local Docker image TAR to {}", outTar, e);
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_CONTAINER_API, e);
    }
  }

  private Path getOrCreateImageTar(String runtime) throws ContainerImageScanException {
    // 1. Check if the provided image reference is actually a path to a TAR file
    if (imageReferenceName.endsWith(".tar")) {
      Path potentialTarPath = Paths.get(imageReferenceName);
      if (Files.exists(potentialTarPath) && Files.isRegularFile(potentialTarPath)) {
        log.info("Using existing TAR file: {}", imageReferenceName);
        return potentialTarPath;
      }
    }

    // 2. Check if the image exists as a local image in the container runtime
    if (!DockerTarUtils.localImageExists(runtime, imageReferenceName, containerRuntimeSocket)) {
      // Fails before exporting anything when the runtime does not know the image.
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND);
    }

    // 3. If it exists locally, save it to a temporary TAR file
    return tarDockerImage(runtime);
  }
}
