/*
 * Mutable bean with one getter and setter per argument and no checks in any setter. Values are
 * read back as given, except the layer download timeout, which is exposed only after
 * Image.resolveLayerDownloadTimeoutMinutes resolves it. The example fills it with an image tar
 * path as imageReferenceName, runtime "docker", remote scanning off and the JVM temp directory as
 * storage.
 */
package com.telralix.insight.scan.container.image;

import com.telralix.insight.scan.container.image.cvetools.Image;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;

import java.nio.file.Path;

/**
 * The arguments of {@link Standalone#scanOnDemandCycloneDx(ContainerImageScanRequest)}; see
 * {@link Standalone#scanOnDemand} for their meaning. Unset values are null or false.
 */
public class ContainerImageScanRequest {

  private String registry;

  private String imageReferenceName;

  /**
   * The registry credentials are held as plain strings exactly as set.
   */
  private String registryUsername;

  private String registryPassword;

  private Path storageDirectory;

  /**
   * Stays null unless set; this class creates no default downloader.
   */
  private ContainerImageDownloader containerImageDownloader;

  /**
   * Primitive booleans, so an unset request reads false for remote scanning and for integrations.
   */
  private boolean remoteScanRequest;

  private String runtime;

  private boolean invokedByIntegrations;

  /**
   * Boxed so an unset value stays null and reaches the resolver as null rather than as 0.
   */
  private Integer layerDownloadTimeoutMinutes;

  public String getRegistry() {
    return registry;
  }

  public void setRegistry(final String registry) {
    this.registry = registry;
  }

  public String getImageReferenceName() {
    return imageReferenceName;
  }

  public void setImageReferenceName(final String imageReferenceName) {
    this.imageReferenceName = imageReferenceName;
  }

  public String getRegistryUsername() {
    return registryUsername;
  }

  public void setRegistryUsername(final String registryUsername) {
    this.registryUsername = registryUsername;
  }

  public String getRegistryPassword() {
    return registryPassword;
  }

  public void setRegistryPassword(final String registryPassword) {
    this.registryPassword = registryPassword;
  }

  public Path getStorageDirectory() {
    return storageDirectory;
  }

  public void setStorageDirectory(final Path storageDirectory) {
    this.storageDirectory = storageDirectory;
  }

  public ContainerImageDownloader getContainerImageDownloader() {
    return containerImageDownloader;
  }

  public void setContainerImageDownloader(final ContainerImageDownloader containerImageDownloader) {
    this.containerImageDownloader = containerImageDownloader;
  }

  public boolean isRemoteScanRequest() {
    return remoteScanRequest;
  }

  public void setRemoteScanRequest(final boolean remoteScanRequest) {
    this.remoteScanRequest = remoteScanRequest;
  }

  public String getRuntime() {
    return runtime;
  }

  public void setRuntime(final String runtime) {
    this.runtime = runtime;
  }

  public boolean isInvokedByIntegrations() {
    return invokedByIntegrations;
  }

  public void setInvokedByIntegrations(final boolean invokedByIntegrations) {
    this.invokedByIntegrations = invokedByIntegrations;
  }

  /**
   * Stores any value, null or out of range included; there is no getter for the raw value.
   */
  public void setLayerDownloadTimeoutMinutes(final Integer layerDownloadTimeoutMinutes) {
    this.layerDownloadTimeoutMinutes = layerDownloadTimeoutMinutes;
  }

  /**
   * The per-layer download timeout, the default when unset or out of range.
   */
  public int getEffectiveLayerDownloadTimeoutMinutes() {
    // Resolved on each call, so a later setter call changes the next result.
    return Image.resolveLayerDownloadTimeoutMinutes(layerDownloadTimeoutMinutes);
  }
}
