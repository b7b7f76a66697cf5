/*
 * Pairs one detected app package with its vulnerability list and a base-image flag. The list is
 * stored as passed and returned by the getter, so the caller that built it sees later changes.
 */
package com.telralix.insight.scan.container.image.detectors;

import com.telralix.insight.scan.container.image.vendor.originator.share.scan.AppPackage;

import java.util.List;

/**
 * An application package found in the image, with its vulnerabilities.
 */
public class AppFeatureVersion {

  private final AppPackage appPackage;
  private final List<ModuleVul> moduleVuls;
  private final boolean inBase;

  public AppFeatureVersion(AppPackage appPackage, List<ModuleVul> moduleVuls, boolean inBase) {
    this.appPackage = appPackage;
    this.moduleVuls = moduleVuls;
    this.inBase = inBase;
  }

  public AppPackage getAppPackage() {
    return appPackage;
  }

  public List<ModuleVul> getModuleVuls() {
    return moduleVuls;
  }
}
