package com.telralix.nexus.git.utils.api;

/**
 * Supplies the {@link NativeGitUtils} that git commands are started with.
 */
public class NativeGitUtilsProvider
{
  private final NativeGitUtils nativeGitUtils = new WithShellNativeGitUtils();

  public NativeGitUtils get() {
    return nativeGitUtils;
  }
}
