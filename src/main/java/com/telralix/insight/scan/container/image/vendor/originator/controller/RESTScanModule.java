/*
 * JSON shape of one package entry in the report, holding the same values as ScanResult.ScanModule
 * except its vulnerability list. Every field but fullPath is written under its annotated key, and
 * unknown keys are skipped when a report is read back.
 */
package com.telralix.insight.scan.container.image.vendor.originator.controller;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One OS package or app package of the report. The source is the OS namespace for OS packages and
 * the app kind ("jar", "npm", ...) for apps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RESTScanModule {

  @JsonProperty("name")
  private String name;

  /**
   * Written to JSON, unlike fullPath below, which stays in memory only.
   */
  @JsonProperty("file")
  private String file;

  /**
   * Where the top-level archive lies in the extracted image; in memory only, since the folder is
   * gone once the scan context is closed.
   */
  @JsonIgnore
  private String fullPath;

  @JsonProperty("version")
  private String version;

  @JsonProperty("source")
  private String source;

  @JsonProperty("cpes")
  private List<String> cpes;

  @JsonProperty("qualifier")
  private String qualifier;

  @JsonProperty("extension")
  private String extension;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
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

  /**
   * The cpes list has a setter but no getter, so code can set it but not read it back; it reaches
   * the output only through its field annotation.
   */
  public void setCpes(List<String> cpes) {
    this.cpes = cpes;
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
}
