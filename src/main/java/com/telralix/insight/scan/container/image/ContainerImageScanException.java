/*
 * Checked exception that always carries a ScanResult.ScanErrorCode and takes its message from
 * ScanUtils.scanErrorToStr of that code, so message and code always match. The second constructor
 * also keeps the underlying cause.
 */
package com.telralix.insight.scan.container.image;

import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

/**
 * A failed container image scan, carrying the error code that Standalone turns into the report's
 * error text.
 */
public class ContainerImageScanException extends Exception {

  private final ScanResult.ScanErrorCode errorCode;

  public ContainerImageScanException(final ScanResult.ScanErrorCode errorCode) {
    super(ScanUtils.scanErrorToStr(errorCode));
    this.errorCode = errorCode;
  }

  /**
   * Used with the IOException of a failed folder creation in CustomUtils and of a failed
   * extraction in DockerTarUtils.
   */
  public ContainerImageScanException(final ScanResult.ScanErrorCode errorCode, final Throwable cause) {
    super(ScanUtils.scanErrorToStr(errorCode), cause);
    this.errorCode = errorCode;
  }

  public ScanResult.ScanErrorCode getErrorCode() {
    return errorCode;
  }
}
