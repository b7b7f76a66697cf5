package com.telralix.nexus.git.utils.api;

import java.util.Locale;

public final class OSUtils
{
  private OSUtils() {
  }

  public static boolean isOSWindows() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
  }
}
