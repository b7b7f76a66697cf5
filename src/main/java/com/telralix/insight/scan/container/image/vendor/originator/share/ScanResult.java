/*
 * Plain holder of everything one image scan learns, with nested value types for packages, layers,
 * signature data and set-id files. A scan fills it through setters and consumers read it through
 * getters. No method here checks or derives anything, so every rule about the values lives with
 * the code that sets them. The list and map fields start null and stay null until set; only
 * ScanModule's vulnerability list is created up front.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.clm.dto.model.container.image.ContainerImageTelemetryMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of one container image scan, filled by CveSearch and copied into the REST report by
 * Standalone. No vulnerability database is consulted, so the vulnerability lists stay empty.
 */
public class ScanResult {

  /**
   * Registry raises SCAN_ERR_IMAGE_NOT_FOUND when the image, its manifest.json or its config is
   * missing. It raises SCAN_ERR_FILE_SYSTEM when an image tar cannot be read, and
   * SCAN_ERR_REGISTRY_API for any other registry failure.
   */
  public enum ScanErrorCode {
    SCAN_ERR_NONE,
    SCAN_ERR_NETWORK,
    SCAN_ERR_PACKAGE,
    SCAN_ERR_TIMEOUT,
    SCAN_ERR_REGISTRY_API,
    SCAN_ERR_FILE_SYSTEM,
    SCAN_ERR_CONTAINER_API,
    SCAN_ERR_AUTHENTICATION,
    SCAN_ERR_IMAGE_NOT_FOUND,
    SCAN_ERR_ARGUMENT
  }

  public enum ScanProvider {
    Sonatype
  }

  /**
   * The kinds of scan asked for: vulnerabilities (OS packages and apps) and secrets.
   */
  public static class ScanTypeMap {
    /**
     * Each flag tells whether that kind of scan was requested.
     */
    private final boolean vulnerabilities;
    private final boolean secrets;

    public ScanTypeMap(boolean vulnerabilities, boolean secrets) {
      this.vulnerabilities = vulnerabilities;
      this.secrets = secrets;
    }
  }

  /**
   * Serialized unchanged into the report's vuls list, so its name and status keys are part of the
   * report format.
   */
  public static class ScanModuleVul {
    @JsonProperty("name")
    private String name;
    @JsonProperty("status")
    private String status;

    public void setName(String name) {
      this.name = name;
    }

    public void setStatus(String status) {
      this.status = status;
    }
  }

  /**
   * The in-scan view of a package; RESTScanModule holds the same values for the report, without
   * the vulnerability list.
   */
  public static class ScanModule {
    private String name;
    private String version;
    private String source;
    private String file;
    private String fullPath;
    private String qualifier;
    private String extension;
    private List<String> cpes;
    /**
     * Created empty and final, so getVuls never returns null and callers add to the returned list
     * itself.
     */
    private final List<ScanModuleVul> vuls = new ArrayList<>();

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getVersion() {
      return version;
    }

    public void setVersion(String version) {
      this.version = version;
    }

    public String getSource() {
      return source;
    }

    public void setSource(String source) {
      this.source = source;
    }

    public String getFile() {
      return file;
    }

    public void setFile(String file) {
      this.file = file;
    }

    public String getFullPath() {
      return fullPath;
    }

    public void setFullPath(String fullPath) {
      this.fullPath = fullPath;
    }

    public String getQualifier() {
      return qualifier;
    }

    public void setQualifier(String qualifier) {
      this.qualifier = qualifier;
    }

    public String getExtension() {
      return extension;
    }

    public void setExtension(String extension) {
      this.extension = extension;
    }

    public List<String> getCpes() {
      return cpes;
    }

    public List<ScanModuleVul> getVuls() {
      return vuls;
    }
  }

  /**
   * Mirrors RESTScanLayer, which carries the same digest, commands and size into the report.
   */
  public static class ScanLayerResult {
    private String digest;
    private List<String> cmds;
    private long size;

    public String getDigest() {
      return digest;
    }

    public List<String> getCmds() {
      return cmds;
    }

    public long getSize() {
      return size;
    }
  }

  /**
   * Mirrors RESTScanSignatureInfo: a list of verifiers and one timestamp for the whole image.
   */
  public static class ScanSignatureInfo {
    private List<String> verifiers;
    private String verificationTimestamp;

    public List<String> getVerifiers() {
      return verifiers;
    }

    public String getVerificationTimestamp() {
      return verificationTimestamp;
    }
  }

  /**
   * Mirrors RESTScanSetIdPerm, with the same type, evidence and file values.
   */
  public static class ScanSetIdPerm {
    private String type;
    private String evidence;
    private String file;

    public String getType() {
      return type;
    }

    public String getEvidence() {
      return evidence;
    }

    public String getFile() {
      return file;
    }
  }

  private ScanProvider provider;
  /**
   * Null until setError is called; nothing here defaults it to SCAN_ERR_NONE.
   */
  private ScanErrorCode error;
  private String registry;
  private String repository;
  private String tag;
  private String digest;
  /**
   * Spelled imageID here and imageId in RESTScanRepoReport; the report key is image_id.
   */
  private String imageID;
  private String author;
  /**
   * The creation time as text, whereas ImageInfo keeps it as an Instant.
   */
  private String created;
  private String cveDBCreateTime;
  /**
   * A primitive, so it is 0 until set.
   */
  private long size;
  private List<String> cmds;
  private List<String> envs;
  private Map<String, String> labels;
  private List<String> contentSets;
  private ScanTypeMap scanTypesRequested;
  private ScanSignatureInfo signatureInfo;
  private List<ScanSetIdPerm> setIdPerms;
  private List<ScanModuleVul> vuls;
  /**
   * Replaced wholesale by setModules, which keeps the list it is given rather than a copy.
   */
  private List<ScanModule> modules;
  private List<ScanLayerResult> layers;
  private ContainerImageTelemetryMetrics containerImageTelemetryMetrics;

  public void setProvider(ScanProvider provider) {
    this.provider = provider;
  }

  public ScanErrorCode getError() {
    return error;
  }

  public void setError(ScanErrorCode error) {
    this.error = error;
  }

  public String getRegistry() {
    return registry;
  }

  public void setRegistry(String registry) {
    this.registry = registry;
  }

  public String getRepository() {
    return repository;
  }

  public void setRepository(String repository) {
    this.repository = repository;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public String getDigest() {
    return digest;
  }

  public void setDigest(String digest) {
    this.digest = digest;
  }

  public String getImageID() {
    return imageID;
  }

  public void setImageID(String imageID) {
    this.imageID = imageID;
  }

  public String getAuthor() {
    return author;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getCveDBCreateTime() {
    return cveDBCreateTime;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public List<String> getCmds() {
    return cmds;
  }

  public void setCmds(List<String> cmds) {
    this.cmds = cmds;
  }

  public List<String> getEnvs() {
    return envs;
  }

  public void setEnvs(List<String> envs) {
    this.envs = envs;
  }

  public Map<String, String> getLabels() {
    return labels;
  }

  public List<String> getContentSets() {
    return contentSets;
  }

  public void setContentSets(List<String> contentSets) {
    this.contentSets = contentSets;
  }

  public void setScanTypesRequested(ScanTypeMap scanTypesRequested) {
    this.scanTypesRequested = scanTypesRequested;
  }

  public ScanSignatureInfo getSignatureInfo() {
    return signatureInfo;
  }

  public List<ScanSetIdPerm> getSetIdPerms() {
    return setIdPerms;
  }

  public List<ScanModuleVul> getVuls() {
    return vuls;
  }

  public List<ScanModule> getModules() {
    return modules;
  }

  public void setModules(List<ScanModule> modules) {
    this.modules = modules;
  }

  public List<ScanLayerResult> getLayers() {
    return layers;
  }

  public void setLayers(List<ScanLayerResult> layers) {
    this.layers = layers;
  }

  public ContainerImageTelemetryMetrics getContainerImageTelemetryMetrics() {
    return containerImageTelemetryMetrics;
  }

  public void setContainerImageTelemetryMetrics(ContainerImageTelemetryMetrics containerImageTelemetryMetrics) {
    this.containerImageTelemetryMetrics = containerImageTelemetryMetrics;
  }
}
