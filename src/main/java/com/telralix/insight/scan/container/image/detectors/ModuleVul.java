/*
 * Holds a vulnerability's name and status as two immutable strings; nothing in the class checks or
 * parses either value.
 */
package com.telralix.insight.scan.container.image.detectors;

/**
 * A vulnerability of a package or app. No vulnerability database is part of this scanner, so the
 * lists of these stay empty.
 */
public class ModuleVul {

  private final String name;
  private final String status;

  public ModuleVul(String name, String status) {
    this.name = name;
    this.status = status;
  }

  public String getName() {
    return name;
  }

  public String getStatus() {
    return status;
  }
}
