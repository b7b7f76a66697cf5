/*
 * Top-level JSON document of one image scan: image identity, build data, findings and telemetry,
 * each under a snake_case key. Its fields mirror ScanResult's, but several keys differ from the
 * field names there: created_at stands for created, cvedb_create_time for cveDBCreateTime and
 * set_ids for setIdPerms. Nested values use the RESTScan* types, except vuls, which reuses
 * ScanResult.ScanModuleVul. Most fields can only be set, and Jackson writes them through the field
 * annotations.
 */
package com.telralix.insight.scan.container.image.vendor.originator.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.clm.dto.model.container.image.ContainerImageTelemetryMetrics;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;

import java.util.List;
import java.util.Map;

/**
 * The report of one container image scan, as written to JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RESTScanRepoReport {

  @JsonProperty("image_id")
  private String imageId;

  @JsonProperty("author")
  private String author;

  @JsonProperty("created_at")
  private String createdAt;

  @JsonProperty("digest")
  private String digest;

  @JsonProperty("cvedb_create_time")
  private String cvedbCreateTime;

  @JsonProperty("registry")
  private String registry;

  @JsonProperty("repository")
  private String repository;

  @JsonProperty("tag")
  private String tag;

  /**
   * A primitive long, so it reads 0 until setSize is called; it has no null value to mean
   * "unknown".
   */
  @JsonProperty("size")
  private long size;

  @JsonProperty("envs")
  private List<String> envs;

  @JsonProperty("labels")
  private Map<String, String> labels;

  @JsonProperty("cmds")
  private List<String> cmds;

  /**
   * A single object rather than a list: one set of verifiers and one timestamp per image.
   */
  @JsonProperty("signature_info")
  private RESTScanSignatureInfo signatureInfo;

  @JsonProperty("set_ids")
  private List<RESTScanSetIdPerm> setIds;

  /**
   * The element type is shared with ScanResult, so the keys inside each entry are those of
   * ScanModuleVul, name and status.
   */
  @JsonProperty("vuls")
  private List<ScanResult.ScanModuleVul> vuls;

  /**
   * Only modules, repository, tag, the telemetry metrics and the content sets have getters, so
   * these are the only report values other code can read back.
   */
  @JsonProperty("modules")
  private List<RESTScanModule> modules;

  @JsonProperty("layers")
  private List<RESTScanLayer> layers;

  /**
   * Serialized with whatever Jackson mapping ContainerImageTelemetryMetrics carries; this class
   * adds only the key.
   */
  @JsonProperty("container_image_telemetry_metrics")
  private ContainerImageTelemetryMetrics containerImageTelemetryMetrics;

  @JsonProperty("content_sets")
  private List<String> contentSets;

  public void setImageId(String imageId) {
    this.imageId = imageId;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  public void setDigest(String digest) {
    this.digest = digest;
  }

  public void setCvedbCreateTime(String cvedbCreateTime) {
    this.cvedbCreateTime = cvedbCreateTime;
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

  public void setSize(long size) {
    this.size = size;
  }

  public void setEnvs(List<String> envs) {
    this.envs = envs;
  }

  public void setLabels(Map<String, String> labels) {
    this.labels = labels;
  }

  public void setCmds(List<String> cmds) {
    this.cmds = cmds;
  }

  public void setSignatureInfo(RESTScanSignatureInfo signatureInfo) {
    this.signatureInfo = signatureInfo;
  }

  public void setSetIds(List<RESTScanSetIdPerm> setIds) {
    this.setIds = setIds;
  }

  public void setVuls(List<ScanResult.ScanModuleVul> vuls) {
    this.vuls = vuls;
  }

  public List<RESTScanModule> getModules() {
    return modules;
  }

  public void setModules(List<RESTScanModule> modules) {
    this.modules = modules;
  }

  public void setLayers(List<RESTScanLayer> layers) {
    this.layers = layers;
  }

  public ContainerImageTelemetryMetrics getContainerImageTelemetryMetrics() {
    return containerImageTelemetryMetrics;
  }

  public void setContainerImageTelemetryMetrics(ContainerImageTelemetryMetrics containerImageTelemetryMetrics) {
    this.containerImageTelemetryMetrics = containerImageTelemetryMetrics;
  }

  public List<String> getContentSets() {
    return contentSets;
  }

  public void setContentSets(List<String> contentSets) {
    this.contentSets = contentSets;
  }
}
