package com.telralix.insight.scan.container.image;

import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.container.image.ContainerImageTelemetryMetrics;
import com.telralix.insight.purl.PackageUrlIdentifier;
import com.telralix.insight.scan.container.image.cvetools.CveSearch;
import com.telralix.insight.scan.container.image.cvetools.Image;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanLayer;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanModule;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanRepoReport;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanSetIdPerm;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanSignatureInfo;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Evidence;
import org.cyclonedx.model.Metadata;
import org.cyclonedx.model.Property;
import org.cyclonedx.model.component.evidence.Occurrence;
import org.cyclonedx.model.metadata.ToolInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * <p>Performs container image scans and reports the results either as plain objects or in the CycloneDX format.</p>
 */
public class Standalone
{

  private static final Logger log = LoggerFactory.getLogger(Standalone.class);

  /**
   * Property name used once for every content set reported for the image.
   */
  static final String CONTENT_SET_PROPERTY_NAME = "sonatype.container.scanner.rhel.content_set";

  /**
   * Pairs the report data with the downloaded image directory. Closing it deletes that directory
   * quietly, including its contents. The directory is null when the scan failed.
   */
  public static final class ScanContext implements AutoCloseable
  {

    private final ScanOnDemandReportData reportData;

    private final Path imageDirectory;

    public ScanContext(final ScanOnDemandReportData reportData, final Path imageDirectory) {
      this.reportData = reportData;
      this.imageDirectory = imageDirectory;
    }

    public ScanOnDemandReportData getReportData() {
      return reportData;
    }

    public Path getImageDirectory() {
      return imageDirectory;
    }

    @Override
    public void close() {
      // Null on the failure path, where the directory has already been removed.
      if (imageDirectory != null) {
        FileUtils.deleteQuietly(imageDirectory.toFile());
      }
    }

  }

  /**
   * All members are static, so no instance is ever created.
   */
  private Standalone() {}

  /**
   * This method performs a new remote container image scan.
   *
   * @param registry                The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName      The repository and tag for the container image to scan.
   * @param registryUsername        The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword        The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory        The directory where container image is downloaded.
   * @param isRemoteScanRequest     The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                 The runtime used for container engine.
   * @param isInvokedByIntegrations The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @return The scan report data
   */
  public static ScanOnDemandReportData scanOnDemand(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations)
  {
    // No downloader is supplied on this path.
    return scanOnDemand(
        registry,
        imageReferenceName,
        registryUsername,
        registryPassword,
        storageDirectory,
      null,
        isRemoteScanRequest,
        runtime,
        isInvokedByIntegrations
    );
  }

  /**
   * This method performs a new remote container image scan.
   *
   * @param registry                  The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName        The repository and tag for the container image to scan.
   * @param registryUsername          The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword          The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory          The directory where container image is downloaded.
   * @param containerImageDownloader  The downloader used to download container images. This argument is optional.
   * @param isRemoteScanRequest       The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                   The runtime used for container engine.
   * @param isInvokedByIntegrations   The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @return The scan report data
   */
  public static ScanOnDemandReportData scanOnDemand(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations)
  {
    // Applies a default layer download timeout of 10 minutes.
    return scanOnDemand(
        registry,
        imageReferenceName,
        registryUsername,
        registryPassword,
        storageDirectory,
        containerImageDownloader,
        isRemoteScanRequest,
        runtime,
        isInvokedByIntegrations,
        Image.DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES
    );
  }

  /**
   * This method performs a new remote container image scan.
   *
   * @param registry                          The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName                The repository and tag for the container image to scan.
   * @param registryUsername                  The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword                  The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory                  The directory where container image is downloaded.
   * @param containerImageDownloader          The downloader used to download container images. This argument is optional.
   * @param isRemoteScanRequest               The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                           The runtime used for container engine.
   * @param isInvokedByIntegrations           The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @param layerDownloadTimeoutMinutes       Maximum minutes to wait for parallel layer downloads.
   * @return The scan report data
   */
  public static ScanOnDemandReportData scanOnDemand(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations,
      final int layerDownloadTimeoutMinutes)
  {
    // Try-with-resources deletes the image directory before this method returns, so only the
    // report data outlives the call.
    try (final ScanContext ctx = scanOnDemandKeepingImageDirectory(
        registry,
        imageReferenceName,
        registryUsername,
        registryPassword,
        storageDirectory,
        containerImageDownloader,
        isRemoteScanRequest,
        runtime,
        isInvokedByIntegrations,
        layerDownloadTimeoutMinutes
    ))
    {
      // The report data is read before close runs; the directory is gone once the caller receives
      // it.
      return ctx.getReportData();
    }
  }

  /**
   * This method performs a new remote container image scan and keeps the image directory for further processing.
   *
   * @param registry                The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName      The repository and tag for the container image to scan.
   * @param registryUsername        The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword        The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory        The directory where container image is downloaded.
   * @param isRemoteScanRequest     The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                 The runtime used for container engine.
   * @param isInvokedByIntegrations The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @return The scan context with {@link ScanOnDemandReportData} and image directory. The report data is also set with the original scan exception, if any.
   */
  public static ScanContext scanOnDemandKeepingImageDirectory(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations)
  {
    // Applies a default layer download timeout of 10 minutes.
    return scanOnDemandKeepingImageDirectory(
        registry,
        imageReferenceName,
        registryUsername,
        registryPassword,
        storageDirectory,
        containerImageDownloader,
        isRemoteScanRequest,
        runtime,
        isInvokedByIntegrations,
        Image.DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES
    );
  }

  /**
   * This method performs a new remote container image scan and keeps the image directory for further processing.
   *
   * @param registry                      The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName            The repository and tag for the container image to scan.
   * @param registryUsername              The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword              The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory              The directory where container image is downloaded.
   * @param isRemoteScanRequest           The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                       The runtime used for container engine.
   * @param isInvokedByIntegrations       The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @param layerDownloadTimeoutMinutes   Maximum minutes to wait for parallel layer downloads.
   * @return The scan context with {@link ScanOnDemandReportData} and image directory. The report data is also set with the original scan exception, if any.
   */
  public static ScanContext scanOnDemandKeepingImageDirectory(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations,
      final int layerDownloadTimeoutMinutes)
  {
    // No explicit container runtime socket is supplied.
    return scanOnDemandKeepingImageDirectory(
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
        null
    );
  }

  /**
   * This method performs a new remote container image scan and keeps the image directory for further processing.
   *
   * @param registry                      The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName            The repository and tag for the container image to scan.
   * @param registryUsername              The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword              The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory              The directory where container image is downloaded.
   * @param isRemoteScanRequest           The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                       The runtime used for container engine.
   * @param isInvokedByIntegrations       The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @param layerDownloadTimeoutMinutes   Maximum minutes to wait for parallel layer downloads.
   * @param containerRuntimeSocket        Optional explicit container runtime socket path.
   * @return The scan context with {@link ScanOnDemandReportData} and image directory. The report data is also set with the original scan exception, if any.
   */
  public static ScanContext scanOnDemandKeepingImageDirectory(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations,
      final int layerDownloadTimeoutMinutes,
      final String containerRuntimeSocket)
  {
    // Declared outside the try so the catch block can delete a directory that was already created
    // when a later step throws.
    File imageDirectory = null;
    try {
      final CveSearch cveSearch = getCveSearch(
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
          containerRuntimeSocket
      );
      // Captured before scanImage runs, so a failure during the scan or the report conversion
      // still removes the downloaded image.
      imageDirectory = cveSearch.getImageDirectory().toFile();
      final ScanResult scanResult = cveSearch.scanImage();
      final RESTScanRepoReport restScanRepoReport = buildScanRepoReport(scanResult);
      // SCAN_ERR_NONE is passed on as null rather than as itself. Callers such as
      // scanOnDemandCycloneDx treat any non-blank error message as a failed scan.
      final ScanResult.ScanErrorCode errorCode = scanResult.getError() == ScanResult.ScanErrorCode.SCAN_ERR_NONE ? null : scanResult.getError();
      final ScanOnDemandReportData reportData = new ScanOnDemandReportData(
          ScanUtils.scanErrorToStr(errorCode),
          restScanRepoReport
      );
      // On success the returned context owns the image directory, and the caller must close it to
      // delete the files. Unlike the failure path, this path does not delete the directory.
      return new ScanContext(reportData, cveSearch.getImageDirectory());
    } catch (final Exception e) {
      log.error("Error scanning container image", e);
      // A ContainerImageScanException is reported through the text for its error code. Any other
      // exception is reported through its own message, which may be null.
      String errorMessage = e instanceof ContainerImageScanException
          ? ScanUtils.scanErrorToStr(((ContainerImageScanException) e).getErrorCode())
          : e.getMessage();
      if (imageDirectory != null) {
        FileUtils.deleteQuietly(imageDirectory);
      }
      // On failure the report is null, and the original exception is kept as the cause so callers
      // can inspect it.
      final ScanOnDemandReportData reportData = new ScanOnDemandReportData(errorMessage, null);
      reportData.setCause(e);
      // A null directory makes close a no-op, because the directory was already deleted above.
      return new ScanContext(reportData, null);
    }
  }

  /**
   * This method performs a new remote container image scan, and reports the results using the CycloneDX format.
   *
   * @param scanRequest The scan request object.
   * @return A {@link Bom} object in the CycloneDX format.
   */
  public static Bom scanOnDemandCycloneDx(final ContainerImageScanRequest scanRequest) {
    // perform scan
    final ScanOnDemandReportData reportData = scanOnDemand(
        scanRequest.getRegistry(),
        scanRequest.getImageReferenceName(),
        scanRequest.getRegistryUsername(),
        scanRequest.getRegistryPassword(),
        scanRequest.getStorageDirectory(),
        scanRequest.getContainerImageDownloader(),
        scanRequest.isRemoteScanRequest(),
        scanRequest.getRuntime(),
        scanRequest.isInvokedByIntegrations(),
        scanRequest.getEffectiveLayerDownloadTimeoutMinutes()
    );

    // check if an error occurred during the scanning process
    if (StringUtils.isNotBlank(reportData.getErrMsg())) {
      // A non-blank error message means the scan failed. It is turned into an exception because a
      // BOM cannot be built from a failed scan.
      throw new RuntimeException("Error scanning container image: " + reportData.getErrMsg());
    }

    final RESTScanRepoReport report = reportData.getReport();
    // Report data can carry an empty error message and still lack a report; that case is rejected
    // here as well.
    if (report == null) {
      throw new RuntimeException("Error scanning container image: no report generated");
    }

    // set metadata - container image information
    final Bom bom = new Bom();

    final Component containerImageComponent = new Component();
    // The scanned image itself is described in the metadata as a CONTAINER component, while the
    // modules found inside it become FILE components.
    containerImageComponent.setType(Component.Type.CONTAINER);

    final PackageUrlIdentifier containerImagePackageUrlIdentifier = getContainerImagePackageUrlIdentifier(
        report,
        scanRequest.getImageReferenceName()
    );

    containerImageComponent.setGroup(containerImagePackageUrlIdentifier.getNamespace());
    containerImageComponent.setName(containerImagePackageUrlIdentifier.getName());
    containerImageComponent.setVersion(containerImagePackageUrlIdentifier.getVersion());
    containerImageComponent.setPurl(containerImagePackageUrlIdentifier.getPackageUrl());

    final Metadata metadata = new Metadata();
    metadata.setComponent(containerImageComponent);
    bom.setMetadata(metadata);

    final ToolInformation toolInformation = new ToolInformation();
    final Component toolComponent = new Component();
    toolComponent.setGroup("com.telralix.insight.scan");
    toolComponent.setName("insight-scanner-container-image");
    toolComponent.setPublisher("Sonatype");
    // A single fixed tool entry identifies the scanner in every BOM produced here.
    toolInformation.setComponents(Collections.singletonList(toolComponent));

    metadata.setToolChoice(toolInformation);

    // save telemetry metrics as metadata properties
    final ContainerImageTelemetryMetrics telemetryMetrics = report.getContainerImageTelemetryMetrics();
    // Telemetry is optional; without it no metric properties are written.
    if (telemetryMetrics != null) {
      addMetadataProperty(metadata, "sonatype.container.scanner.image.base.os", telemetryMetrics.getBaseOs());
      addMetadataProperty(metadata, "sonatype.container.scanner.components.count", telemetryMetrics.getComponentsCount());
      addMetadataProperty(metadata, "sonatype.container.scanner.manifest.type", telemetryMetrics.getManifestMediaType());
      addMetadataProperty(metadata, "sonatype.container.scanner.scan.duration.milliseconds", telemetryMetrics.getScanDurationMilliseconds());
    }

    // save content sets (if any) as metadata properties
    final List<String> contentSets = report.getContentSets();
    // Null content sets add nothing, and an empty list adds nothing either.
    if (contentSets != null) {
      for (final String contentSet : contentSets) {
        // Each content set becomes a separate property under the same name, so the name can repeat
        // in the metadata.
        addMetadataProperty(metadata, CONTENT_SET_PROPERTY_NAME, contentSet);
      }
    }

    // scan results - components found during the scanning process
    final Set<Component> componentsToAdd = new LinkedHashSet<>();
    // A null module list yields a BOM with an empty component list rather than failing.
    final List<RESTScanModule> modules = ListUtils.emptyIfNull(report.getModules());
    for (final RESTScanModule module : modules) {
      final String resourceId = module.getName(); // resource identifier
      final ComponentIdentifier componentIdentifier = getCorrespondingComponentIdentifier(module, resourceId);
      final PackageUrlIdentifier packageUrlIdentifier = PackageUrlIdentifier.fromComponentIdentifier(componentIdentifier);
      // A fresh random reference is generated for each module, so two BOMs for the same image
      // never share bom-refs.
      final String bomRef = UUID.randomUUID().toString();

      final Component component = new Component();

      component.setGroup(module.getSource());
      component.setName(resourceId);
      component.setVersion(module.getVersion());
      component.setType(Component.Type.FILE);
      component.setPurl(packageUrlIdentifier.getPackageUrl());
      component.setBomRef(bomRef);

      // Evidence is attached only when the module names a non-blank file; otherwise the component
      // has no evidence at all.
      if (StringUtils.isNotBlank(module.getFile())) {
        final Occurrence occurrence = new Occurrence();
        occurrence.setLocation(module.getFile());

        final Evidence evidence = new Evidence();
        evidence.setOccurrences(Collections.singletonList(occurrence));
        component.setEvidence(evidence);
      }

      // The LinkedHashSet keeps modules in report order when copied into the BOM below.
      componentsToAdd.add(component);
    }

    // Copied into a mutable list in insertion order.
    bom.setComponents(new ArrayList<>(componentsToAdd));
    return bom;
  }

  /**
   * Returns the container image identifier based on the report information, or otherwise the available container image name.
   *
   * @param report             the report generated after the scanning process.
   * @param imageReferenceName The name of the container image. It may or may not specify the repository, provider, tag and version.
   * @return the container image identifier.
   */
  private static PackageUrlIdentifier getContainerImagePackageUrlIdentifier(
      final RESTScanRepoReport report,
      final String imageReferenceName)
  {
    String namespace;
    String name;
    // The repository from the report takes precedence over the requested reference. Only the first
    // slash splits, so "org/team/app" gives namespace "org" and name "team/app". A null repository
    // simply fails this check.
    if (Strings.CS.contains(report.getRepository(), "/")) {
      namespace = StringUtils.substringBefore(report.getRepository(), "/");
      name = StringUtils.substringAfter(report.getRepository(), "/");
    } else if (Strings.CS.contains(imageReferenceName, "/")) {
      namespace = StringUtils.substringBefore(imageReferenceName, "/");
      name = StringUtils.substringAfter(imageReferenceName, "/");
    } else {
      namespace = "library";
      name = imageReferenceName;
    }

    String version;
    // The tag from the report wins. Otherwise everything after the first colon of the reference is
    // used, e.g. "nginx:1.25" gives "1.25". With neither, the version is "latest".
    if (StringUtils.isNotEmpty(report.getTag())) {
      version = report.getTag();
    } else if (Strings.CS.contains(imageReferenceName, ":")) {
      version = StringUtils.substringAfter(imageReferenceName, ":");
    } else {
      version = "latest";
    }

    final ComponentIdentifier containerImageComponentIdentifier = ComponentIdentifier.createContainerCoordinates(
        namespace,
        name,
        version
    );

    return PackageUrlIdentifier.fromComponentIdentifier(containerImageComponentIdentifier);
  }

  /**
   * Creates a {@link CveSearch} for the given container image.
   *
   * @param registry                The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName      The repository and tag for the container image to scan.
   * @param registryUsername        The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword        The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory        The directory where container image is downloaded.
   * @param isRemoteScanRequest     The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                 The runtime used for container engine.
   * @param isInvokedByIntegrations The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @return The {@link CveSearch} object.
   */
  static CveSearch getCveSearch(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations)
      throws ContainerImageScanException
  {
    // Applies a default layer download timeout of 10 minutes.
    return getCveSearch(
        registry,
        imageReferenceName,
        registryUsername,
        registryPassword,
        storageDirectory,
        containerImageDownloader,
        isRemoteScanRequest,
        runtime,
        isInvokedByIntegrations,
        Image.DEFAULT_LAYER_DOWNLOAD_TIMEOUT_MINUTES
    );
  }

  /**
   * Creates a {@link CveSearch} for the given container image.
   *
   * @param registry                      The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName            The repository and tag for the container image to scan.
   * @param registryUsername              The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword              The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory              The directory where container image is downloaded.
   * @param isRemoteScanRequest           The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                       The runtime used for container engine.
   * @param isInvokedByIntegrations       The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @param layerDownloadTimeoutMinutes   Maximum minutes to wait for parallel layer downloads.
   * @return The {@link CveSearch} object.
   */
  static CveSearch getCveSearch(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations,
      final int layerDownloadTimeoutMinutes)
      throws ContainerImageScanException
  {
    // No explicit container runtime socket is supplied.
    return getCveSearch(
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
        null
    );
  }

  /**
   * Creates a {@link CveSearch} for the given container image.
   *
   * @param registry                      The registry where the container image is located (e.g. docker.io).
   * @param imageReferenceName            The repository and tag for the container image to scan.
   * @param registryUsername              The username for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param registryPassword              The password for the container registry, used to authenticate against the container registry. This argument is optional.
   * @param storageDirectory              The directory where container image is downloaded.
   * @param isRemoteScanRequest           The scan request is remote only when an API is used to request scan of a remote container image. Otherwise, it will be local.
   * @param runtime                       The runtime used for container engine.
   * @param isInvokedByIntegrations       The invoker flag that helps to distinguish if it is used by integrated tools/components.
   * @param layerDownloadTimeoutMinutes   Maximum minutes to wait for parallel layer downloads.
   * @param containerRuntimeSocket        Optional explicit container runtime socket path.
   * @return The {@link CveSearch} object.
   */
  static CveSearch getCveSearch(
      final String registry,
      final String imageReferenceName,
      final String registryUsername,
      final String registryPassword,
      final Path storageDirectory,
      final ContainerImageDownloader containerImageDownloader,
      final boolean isRemoteScanRequest,
      final String runtime,
      final boolean isInvokedByIntegrations,
      final int layerDownloadTimeoutMinutes,
      final String containerRuntimeSocket)
      throws ContainerImageScanException
  {
    // Every overload ends here. The returned search owns the image directory that callers later
    // delete.
    return new CveSearch(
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
        containerRuntimeSocket
    );
  }

  /**
   * Copies the scan result into the REST report shape. Optional parts stay unset when absent, and
   * the module and layer lists stay null when the result has none.
   */
  private static RESTScanRepoReport buildScanRepoReport(final ScanResult scanResult) {
    final RESTScanRepoReport restScanRepoReport = new RESTScanRepoReport();

    restScanRepoReport.setImageId(scanResult.getImageID());
    restScanRepoReport.setAuthor(scanResult.getAuthor());
    restScanRepoReport.setCreatedAt(scanResult.getCreated());
    restScanRepoReport.setDigest(scanResult.getDigest());
    restScanRepoReport.setCvedbCreateTime(scanResult.getCveDBCreateTime());
    restScanRepoReport.setRegistry(scanResult.getRegistry());
    restScanRepoReport.setRepository(scanResult.getRepository());
    restScanRepoReport.setTag(scanResult.getTag());
    restScanRepoReport.setSize(scanResult.getSize());
    restScanRepoReport.setEnvs(scanResult.getEnvs());
    restScanRepoReport.setLabels(scanResult.getLabels());
    restScanRepoReport.setCmds(scanResult.getCmds());
    // Signature info is copied only when present, leaving the report field unset otherwise.
    if (scanResult.getSignatureInfo() != null) {
      restScanRepoReport.setSignatureInfo(new RESTScanSignatureInfo(
          scanResult.getSignatureInfo().getVerifiers(),
          scanResult.getSignatureInfo().getVerificationTimestamp()
      ));
    }

    // Set-id permissions are converted one by one in the original order; a null list leaves the
    // field unset.
    if (scanResult.getSetIdPerms() != null) {
      restScanRepoReport.setSetIds(scanResult.getSetIdPerms()
          .stream()
          .map(id -> {
            final RESTScanSetIdPerm restScanSetIdPerm = new RESTScanSetIdPerm();
            restScanSetIdPerm.setType(id.getType());
            restScanSetIdPerm.setEvidence(id.getEvidence());
            restScanSetIdPerm.setFile(id.getFile());
            return restScanSetIdPerm;
          })
          .collect(Collectors.toList()));
    }

    restScanRepoReport.setVuls(scanResult.getVuls() == null ? new ArrayList<>() : scanResult.getVuls());

    restScanRepoReport.setModules(convertToRESTScanModules(scanResult.getModules()));
    restScanRepoReport.setLayers(convertToRESTScanLayers(scanResult.getLayers()));
    restScanRepoReport.setContainerImageTelemetryMetrics(scanResult.getContainerImageTelemetryMetrics());
    restScanRepoReport.setContentSets(scanResult.getContentSets());

    return restScanRepoReport;
  }

  private static List<RESTScanModule> convertToRESTScanModules(final List<ScanResult.ScanModule> scanModuleList) {
    // A null list maps to null rather than to an empty list. The CycloneDX path guards against
    // this with emptyIfNull.
    if (scanModuleList == null) {
      return null;
    }

    return scanModuleList.stream().map(scanModule -> {
      final RESTScanModule restScanModule = new RESTScanModule();
      restScanModule.setName(scanModule.getName());
      restScanModule.setFile(scanModule.getFile());
      restScanModule.setFullPath(scanModule.getFullPath());
      restScanModule.setVersion(scanModule.getVersion());
      restScanModule.setSource(scanModule.getSource());
      restScanModule.setCpes(scanModule.getCpes());
      restScanModule.setQualifier(scanModule.getQualifier());
      restScanModule.setExtension(scanModule.getExtension());
      return restScanModule;
    }).collect(Collectors.toList());
  }

  private static List<RESTScanLayer> convertToRESTScanLayers(final List<ScanResult.ScanLayerResult> layerResultList) {
    // A null list maps to null rather than to an empty list.
    if (layerResultList == null) {
      return null;
    }

    return layerResultList.stream().map(layerResult -> {
      final RESTScanLayer restScanLayer = new RESTScanLayer();
      restScanLayer.setDigest(layerResult.getDigest());
      restScanLayer.setCmds(layerResult.getCmds());
      restScanLayer.setSize(layerResult.getSize());
      return restScanLayer;
    }).collect(Collectors.toList());
  }

  private static ComponentIdentifier getCorrespondingComponentIdentifier(
      final RESTScanModule module,
      final String resourceId)
  {
    // The source must be non-null, because a switch on a null String throws NullPointerException.
    // The source selects the coordinate type, and the resource id layout differs per case.
    switch (module.getSource()) {
      case "jar": {
        // Expects at least two colon-separated segments, e.g. "org.slf4j:slf4j-api" gives groupId
        // "org.slf4j" and artifactId "slf4j-api". A name without a colon throws
        // ArrayIndexOutOfBoundsException.
        final String[] parts = resourceId.split(":");
        final String groupId = parts[0];
        final String artifactId = parts[1];
        return ComponentIdentifier.createMavenCoordinates(groupId, artifactId, module.getVersion());
      }
      case ".NET": {
        // Only the segment after the first colon is used and the first segment is dropped. A name
        // with no colon throws ArrayIndexOutOfBoundsException.
        final String name = resourceId.split(":")[1];
        return ComponentIdentifier.createNugetCoordinates(name, module.getVersion());
      }
      case "golang": {
        final String name = resourceId.split(":")[1];
        return ComponentIdentifier.createGolangCoordinates(name, module.getVersion());
      }
      case "npm": {
        // npm is the only ecosystem whose resource id is used whole, without splitting on colons.
        return ComponentIdentifier.createNpmCoordinates(resourceId, module.getVersion());
      }
      case "python": {
        final String name = resourceId.split(":")[1];
        // Qualifier and extension come from the module as they are and may be null.
        return ComponentIdentifier.createPypiCoordinates(name, module.getVersion(), module.getQualifier(), module.getExtension());
      }
      case "ruby": {
        final String name = resourceId.split(":")[1];
        // The third argument is passed as null for every Ruby gem.
        return ComponentIdentifier.createRubyGemsCoordinates(name, module.getVersion(), null);
      }
      case "php": {
        // Needs at least three colon-separated segments. The second becomes the vendor and the
        // third the name, e.g. "a:vendor:pkg" gives vendor "vendor" and name "pkg".
        final String[] parts = resourceId.split(":");
        final String vendor = parts[1];
        final String name = parts[2];
        return ComponentIdentifier.createComposerCoordinates(vendor, name, module.getVersion());
      }
      default: {
        // Any unrecognised source falls back to container coordinates, with the source as
        // namespace and the whole resource id as name.
        return ComponentIdentifier.createContainerCoordinates(module.getSource(), resourceId, module.getVersion());
      }
    }
  }

  private static void addMetadataProperty(final Metadata metadata, final String name, final Object value) {
    // Skips null values and blank names or values, so absent metrics add no property. A numeric
    // zero becomes "0" and is kept because it is not blank.
    if (value != null && StringUtils.isNoneBlank(name, value.toString())) {
      final Property property = new Property();
      property.setName(name);
      property.setValue(value.toString());
      metadata.addProperty(property);
    }
  }

}
