package com.telralix.nexus.git.utils.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of {@code git --version}, such as "git version 2.39.5" or
 * "git version 2.37.1.windows.1", to tell which features the installed git has.
 */
public final class GitVersionUtils
{
  private static final Pattern VERSION = Pattern.compile("git version (\\d+)\\.(\\d+)");

  private GitVersionUtils() {
  }

  /**
   * Partial clone ({@code --filter=blob:none} with sparse checkout) is used from git 2.27.
   */
  public static boolean supportsPartialClone(final String versionOutput) {
    return isAtLeast(versionOutput, 2, 27);
  }

  /**
   * {@code git fetch --refetch} exists from git 2.36.
   */
  public static boolean supportsRefetch(final String versionOutput) {
    return isAtLeast(versionOutput, 2, 36);
  }

  // Output that holds no version counts as too old.
  private static boolean isAtLeast(final String versionOutput, final int major, final int minor) {
    if (versionOutput == null) {
      return false;
    }
    Matcher matcher = VERSION.matcher(versionOutput);
    if (!matcher.find()) {
      return false;
    }
    int actualMajor = Integer.parseInt(matcher.group(1));
    int actualMinor = Integer.parseInt(matcher.group(2));
    return actualMajor > major || (actualMajor == major && actualMinor >= minor);
  }
}
