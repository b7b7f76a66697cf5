package com.telralix.nexus.git.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Rejects the branch names git refuses ({@code git check-ref-format --branch}), before they reach a git
 * command line.
 */
public final class GitBranchNameValidator
{
  /**
   * Control characters, DEL, space and the characters ~ ^ : ? * [ \ are never allowed in a ref name.
   */
  private static final Pattern FORBIDDEN_CHARACTERS = Pattern.compile("[\\x00-\\x20\\x7F~^:?*\\[\\\\]");

  private GitBranchNameValidator() {
  }

  /**
   * A null or empty name passes; callers check for emptiness themselves.
   *
   * @param branch branch name to check
   * @throws IllegalArgumentException if git would not accept the name as a branch
   */
  public static void validate(final String branch) {
    if (StringUtils.isEmpty(branch)) {
      return;
    }
    if (!isValid(branch)) {
      throw new IllegalArgumentException("Invalid branch name: " + branch);
    }
  }

  private static boolean isValid(final String branch) {
    // A leading dash would be read as an option, and refs/heads/HEAD is refused as a branch.
    if (branch.startsWith("-") || "HEAD".equals(branch)) {
      return false;
    }
    if (FORBIDDEN_CHARACTERS.matcher(branch).find() || branch.contains("..") || branch.contains("@{")
        || branch.endsWith(".")) {
      return false;
    }
    // split with -1 keeps empty components, so a leading, trailing or doubled slash is caught here
    for (String component : branch.split("/", -1)) {
      if (component.isEmpty() || component.startsWith(".") || component.endsWith(".lock")) {
        return false;
      }
    }
    return true;
  }
}
