package com.telralix.nexus.git.utils.api;

import java.util.List;

/**
 * How native git is started on this machine.
 */
public interface NativeGitUtils
{
  /**
   * @param timeout       timeout in seconds for each probe
   * @param gitExecutable path of the git executable, or blank for the OS default
   * @return whether the git executable runs
   */
  boolean isNativeGitAvailable(int timeout, String gitExecutable);

  /**
   * @param gitExecutable git executable, null for the OS default
   * @param args          git arguments
   * @return the full command line to start
   */
  List<String> createCommandList(String gitExecutable, List<String> args);

  /**
   * @param isWindows whether the email goes through the Windows shell
   * @return the email configured when a commit is made without one
   */
  String getOSSpecificDefaultEmail(boolean isWindows);

  /**
   * @return the default email for the shell of this OS
   */
  default String getOSSpecificDefaultEmail() {
    return getOSSpecificDefaultEmail(OSUtils.isOSWindows());
  }
}
