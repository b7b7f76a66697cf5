/*
 * JSON shape of one set-id file finding, with the same type, evidence and file as
 * ScanResult.ScanSetIdPerm. The fields are written through their annotations and can be set, but
 * not read, in code.
 */
package com.telralix.insight.scan.container.image.vendor.originator.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A file with a set-user-id or set-group-id permission.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RESTScanSetIdPerm {

  @JsonProperty("type")
  private String type;

  @JsonProperty("evidence")
  private String evidence;

  @JsonProperty("file")
  private String file;

  public void setType(String type) {
    this.type = type;
  }

  public void setEvidence(String evidence) {
    this.evidence = evidence;
  }

  public void setFile(String file) {
    this.file = file;
  }
}
