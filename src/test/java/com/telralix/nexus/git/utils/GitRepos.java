/*
 * Helpers that drive the real git command line to build throwaway repositories for tests, plus a
 * way to make JGit see a chosen GIT_DIR. Every command runs through git(File, Map, String...),
 * which adds a fixed identity and turns off signing. It fails with IllegalStateException whenever
 * git exits non-zero, so setup steps in tests never fail without notice.
 */
package com.telralix.nexus.git.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jgit.util.SystemReader;

/**
 * Runs the real git for tests: repositories made in temp folders.
 */
public final class GitRepos
{
  /**
   * Holds only static helpers, so no instances are made.
   */
  private GitRepos() {
  }

  /** Runs git in dir with the given extra environment and returns its trimmed output; fails on a non-zero exit. */
  public static String git(File dir, Map<String, String> env, String... args) throws IOException, InterruptedException {
    // These -c settings apply only to this one call. Commits and annotated tags then work without
    // any user config and without signing keys. GIT_AUTHOR_* or GIT_COMMITTER_* variables in env
    // still take precedence over user.name and user.email.
    List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Tester", "-c", "user.email=tester@example.com",
        "-c", "commit.gpgsign=false", "-c", "tag.gpgsign=false"));
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
    // The extra variables are laid over the inherited environment rather than replacing it.
    builder.environment().putAll(env);
    Process process = builder.start();
    // stderr is merged into this stream, so a failure message carries git's own error text.
    // Reading everything before waitFor keeps git from blocking on a full pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (process.waitFor() != 0) {
      throw new IllegalStateException("git " + String.join(" ", args) + " failed: " + output);
    }
    return output;
  }

  public static String git(File dir, String... args) throws IOException, InterruptedException {
    return git(dir, Map.of(), args);
  }

  /** A new repository on branch main. */
  public static File init(File dir) throws IOException, InterruptedException {
    Files.createDirectories(dir.toPath());
    git(dir, "init", "-q", "-b", "main");
    return dir;
  }

  /** Writes the files (name, content pairs), commits all changes and returns the commit hash. */
  public static String commit(File dir, String message, String... files) throws IOException, InterruptedException {
    // files holds name and content pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the missing content.
    for (int i = 0; i < files.length; i += 2) {
      File file = new File(dir, files[i]);
      Files.createDirectories(file.getParentFile().toPath());
      Files.writeString(file.toPath(), files[i + 1]);
    }
    // -A also stages deletions. If nothing changed, git commit exits non-zero and git() throws.
    git(dir, "add", "-A");
    git(dir, "commit", "-q", "-m", message);
    return git(dir, "rev-parse", "HEAD");
  }

  /** Runs the call while JGit sees GIT_DIR set to the given directory, as a process started there would. */
  public static <T> T withGitDirEnvironment(File gitDir, Callable<T> call) throws Exception {
    // SystemReader is JGit's process-wide hook, so anything reading the environment through JGit
    // during the call also sees the new GIT_DIR. The finally block restores it even if the call
    // throws.
    SystemReader original = SystemReader.getInstance();
    SystemReader.setInstance(new SystemReader.Delegate(original)
    {
      @Override
      public String getenv(String name) {
        // Only GIT_DIR is replaced; every other variable comes from the original reader.
        return "GIT_DIR".equals(name) ? gitDir.getAbsolutePath() : super.getenv(name);
      }
    });
    try {
      return call.call();
    }
    finally {
      SystemReader.setInstance(original);
    }
  }
}
