/*
 * Immutable JSON shape of the signature check. The constructor fixes both values, and the final
 * private fields are written under their annotated keys, since there are no getters or setters.
 */
package com.telralix.insight.scan.container.image.vendor.originator.controller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Who verified the image signature, and when.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RESTScanSignatureInfo {

  @JsonProperty("verifiers")
  private final List<String> verifiers;

  @JsonProperty("verification_timestamp")
  private final String verificationTimestamp;

  public RESTScanSignatureInfo(List<String> verifiers, String verificationTimestamp) {
    this.verifiers = verifiers;
    this.verificationTimestamp = verificationTimestamp;
  }
}
