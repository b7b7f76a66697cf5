/*
 * Holds one package file's raw bytes and its base-image flag; both detectors skip entries whose
 * data is null.
 */
package com.telralix.insight.scan.container.image.detectors;

/**
 * The content of one OS package file of the merged image, and whether it comes from the base
 * image.
 */
public class FeatureFile {

  private final byte[] data;
  private final boolean inBase;

  public FeatureFile(byte[] data, boolean inBase) {
    this.data = data;
    this.inBase = inBase;
  }

  public byte[] getData() {
    return data;
  }

  public boolean isInBase() {
    return inBase;
  }
}
