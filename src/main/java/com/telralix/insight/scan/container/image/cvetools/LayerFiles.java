/*
 * Groups what was read from one image layer: its size, raw OS package file bytes keyed by path,
 * and the app packages found at each path. The constructor stores both maps as passed, and the
 * getters return those same maps, so later changes show through.
 */
package com.telralix.insight.scan.container.image.cvetools;

import com.telralix.insight.scan.container.image.vendor.originator.share.scan.AppPackage;

import java.util.List;
import java.util.Map;

/**
 * What one layer holds for the scan: its size, its OS package files (path to content) and the
 * app packages found in it (path to packages).
 */
public class LayerFiles {

  private final long size;
  private final Map<String, byte[]> pkgs;
  private final Map<String, List<AppPackage>> apps;

  public LayerFiles(long size, Map<String, byte[]> pkgs, Map<String, List<AppPackage>> apps) {
    this.size = size;
    this.pkgs = pkgs;
    this.apps = apps;
  }

  public long getSize() {
    return size;
  }

  public Map<String, byte[]> getPkgs() {
    return pkgs;
  }

  public Map<String, List<AppPackage>> getApps() {
    return apps;
  }
}
