/*
 * Holds one layer's LayerFiles exactly as passed and returns it unchanged.
 */
package com.telralix.insight.scan.container.image.cvetools;

/**
 * The record kept for one read layer.
 */
public class LayerRecord {

  private final LayerFiles modules;

  public LayerRecord(LayerFiles modules) {
    this.modules = modules;
  }

  public LayerFiles getModules() {
    return modules;
  }
}
