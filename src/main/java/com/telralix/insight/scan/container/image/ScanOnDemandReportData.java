/*
 * Carries one on-demand scan result to JSON: Jackson writes the error text as error_message and
 * the report as report, and leaves the cause out. Text and report are fixed when the object is
 * built. The cause has a setter, so a caller can attach it later or leave it null.
 */
package com.telralix.insight.scan.container.image;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanRepoReport;

/**
 * The outcome of an on-demand scan: an error text (null on success) and the report (null on
 * failure). The exception behind a failure is kept as the cause, but not written to JSON.
 */
public class ScanOnDemandReportData {

  @JsonProperty("error_message")
  private final String errMsg;

  @JsonProperty("report")
  private final RESTScanRepoReport report;

  @JsonIgnore
  private Throwable cause;

  public ScanOnDemandReportData(final String errMsg, final RESTScanRepoReport report) {
    this.errMsg = errMsg;
    this.report = report;
  }

  public String getErrMsg() {
    return errMsg;
  }

  public RESTScanRepoReport getReport() {
    return report;
  }

  public Throwable getCause() {
    return cause;
  }

  public void setCause(final Throwable cause) {
    this.cause = cause;
  }
}
