package com.telralix.insight.scan.manifest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One installed npm package and its children. Equality is identity: look-alike entries are told
 * apart by the deduplication and cycle code.
 */
public final class NpmDependency {
  public String packageId;
  public String version;
  public Set<NpmDependency> dependencies = new LinkedHashSet<>();
  public Map<String, String> requires = new LinkedHashMap<>();
  public Set<String> specifiers = new LinkedHashSet<>();

  public NpmDependency(String packageId, String version) {
    this.packageId = packageId;
    this.version = version;
  }
}
