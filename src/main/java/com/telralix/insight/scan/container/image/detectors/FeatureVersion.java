/*
 * Describes one installed OS package found by Features: name, version and base-image flag, plus a
 * vulnerability list that starts empty and can only be filled through the list the getter returns.
 */
package com.telralix.insight.scan.container.image.detectors;

import java.util.ArrayList;
import java.util.List;

/**
 * An installed OS package.
 */
public class FeatureVersion {

  private String packageName;
  private final String version;
  private final boolean inBase;
  private final List<ModuleVul> moduleVuls = new ArrayList<>();

  public FeatureVersion(String packageName, String version, boolean inBase) {
    this.packageName = packageName;
    this.version = version;
    this.inBase = inBase;
  }

  public String getPackage() {
    return packageName;
  }

  /**
   * Only the name can change after construction; the version and base flag stay fixed.
   */
  public void setPackage(String packageName) {
    this.packageName = packageName;
  }

  public String getVersion() {
    return version;
  }

  public boolean isInBase() {
    return inBase;
  }

  public List<ModuleVul> getModuleVuls() {
    return moduleVuls;
  }
}
