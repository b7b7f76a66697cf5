/*
 * Jackson-bound bean carrying telemetry from one container image scan: base OS, component count,
 * manifest media type, and scan and policy-evaluation durations. ignoreUnknown lets
 * deserialization skip JSON fields that have no matching property here instead of failing. The
 * public constants give one property key name per field, and the class itself never reads them.
 */
package com.telralix.clm.dto.model.container.image;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerImageTelemetryMetrics {

  /**
   * Each key pairs with one field below; MANIFEST_TYPE_PROPERTY_NAME corresponds to
   * manifestMediaType.
   */
  public static final String BASE_OS_PROPERTY_NAME = "sonatype.container.scanner.image.base.os";

  public static final String COMPONENTS_COUNT_PROPERTY_NAME = "sonatype.container.scanner.components.count";

  public static final String MANIFEST_TYPE_PROPERTY_NAME = "sonatype.container.scanner.manifest.type";

  public static final String SCAN_DURATION_MILLISECONDS_PROPERTY_NAME =
      "sonatype.container.scanner.scan.duration.milliseconds";

  public static final String POLICY_EVALUATION_DURATION_MILLISECONDS_PROPERTY_NAME =
          "sonatype.container.scanner.policy.evaluation.duration.milliseconds";

  private String baseOs;

  /**
   * Wrapper types let an unreported metric stay null rather than defaulting to zero.
   */
  private Long componentsCount;

  private String manifestMediaType;

  private Long scanDurationMilliseconds;

  private Long policyEvaluationDurationMilliseconds;

  public String getBaseOs() {
    return baseOs;
  }

  public void setBaseOs(String baseOs) {
    this.baseOs = baseOs;
  }

  public Long getComponentsCount() {
    return componentsCount;
  }

  public void setComponentsCount(Long componentsCount) {
    this.componentsCount = componentsCount;
  }

  public String getManifestMediaType() {
    return manifestMediaType;
  }

  public void setManifestMediaType(String manifestMediaType) {
    this.manifestMediaType = manifestMediaType;
  }

  public Long getScanDurationMilliseconds() {
    return scanDurationMilliseconds;
  }

  public void setScanDurationMilliseconds(Long scanDurationMilliseconds) {
    this.scanDurationMilliseconds = scanDurationMilliseconds;
  }

  public Long getPolicyEvaluationDurationMilliseconds() {
    return policyEvaluationDurationMilliseconds;
  }

  public void setPolicyEvaluationDurationMilliseconds(Long policyEvaluationDurationMilliseconds) {
    this.policyEvaluationDurationMilliseconds = policyEvaluationDurationMilliseconds;
  }
}
