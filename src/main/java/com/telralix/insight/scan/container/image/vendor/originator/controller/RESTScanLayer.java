/*
 * JSON shape of one image layer in the scan report, carrying the same digest, commands and size as
 * ScanResult.ScanLayerResult. Jackson writes the private fields through their annotations, since
 * the class has no getters.
 */
package com.telralix.insight.scan.container.image.vendor.originator.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One layer of the report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RESTScanLayer {

  @JsonProperty("digest")
  private String digest;

  @JsonProperty("cmds")
  private List<String> cmds;

  @JsonProperty("size")
  private long size;

  public void setDigest(String digest) {
    this.digest = digest;
  }

  public void setCmds(List<String> cmds) {
    this.cmds = cmds;
  }

  public void setSize(long size) {
    this.size = size;
  }
}
