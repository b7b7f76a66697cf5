/*
 * Derives a NuGet reference's name and version lazily from its include string, on the first call
 * to either getter. For example, "Foo, Version=1.2.3, Culture=neutral" gives name "Foo" and
 * version "1.2.3".
 */
package com.telralix.insight.scan.file.nuget.model;

import org.apache.commons.lang3.StringUtils;

public class Reference
{

  private String include;
  private String name;
  private String version;

  public String getInclude() {
    return include;
  }

  public void setInclude(String include)
  {
    this.include = include;
  }

  public String getName()
  {
    if (this.name == null) {
      deriveNameAndVersion();
    }
    return name;
  }

  public String getVersion()
  {
    if (this.version == null) {
      deriveNameAndVersion();
    }
    return version;
  }

  /**
   * The first comma-separated segment becomes the name, kept untrimmed. Later segments are
   * trimmed, and the first one starting with "Version=" supplies the version, ending the scan.
   */
  private void deriveNameAndVersion() {
    if (StringUtils.isNotBlank(this.include)) {
      String[] split = StringUtils.split(this.include, ",");
      if (split != null && split.length > 0) {
        this.name = split[0];
        for (int i = 1; i < split.length; i++) {
          String s = StringUtils.trim(split[i]);
          if (StringUtils.isNotBlank(s) && s.startsWith("Version=")) {
            this.version = StringUtils.removeStart(s, "Version=");
            return;
          }
        }
      }
    }
    // Reached when the include is blank or has no Version= token. The name from the first segment
    // is kept, otherwise it falls back to empty, and version becomes empty. Both getters then see
    // non-null values and skip re-parsing.
    this.name = this.name != null ? this.name : "";
    this.version = "";
  }
}
