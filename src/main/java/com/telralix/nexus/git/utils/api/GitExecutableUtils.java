package com.telralix.nexus.git.utils.api;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves the git executable to run.
 */
public class GitExecutableUtils
{
  /**
   * @param gitExecutablePath path of the git executable, or blank for the OS default found on the PATH
   * @return the executable to run
   * @throws IllegalArgumentException if a path is given that does not name an executable file
   */
  public String validateGitExecutable(final String gitExecutablePath) {
    if (StringUtils.isBlank(gitExecutablePath)) {
      return getDefaultGitForOS();
    }
    File gitExecutable = new File(gitExecutablePath);
    if (!gitExecutable.isFile() || !gitExecutable.canExecute()) {
      throw new IllegalArgumentException("Git executable is not an executable file: " + gitExecutablePath);
    }
    return gitExecutablePath;
  }

  public static String getDefaultGitForOS() {
    return OSUtils.isOSWindows() ? "git.exe" : "git";
  }
}
