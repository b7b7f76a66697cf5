package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import static org.apache.commons.lang3.Validate.isTrue;
import static org.apache.commons.lang3.Validate.notNull;

/**
 * Argument checks shared by the git API operations.
 */
final class GitApiUtils
{
  private static final Pattern FULL_COMMIT_HASH = Pattern.compile("[0-9a-fA-F]{40}");

  private GitApiUtils() {
  }

  /**
   * @throws IllegalArgumentException if the target is null or not an existing directory
   */
  static void validateTarget(final File target) {
    notNull(target, "Target directory is required");
    isTrue(target.isDirectory(), "Target must be an existing directory: %s", target.getAbsolutePath());
  }

  /**
   * @throws IllegalArgumentException with the given message unless the hash is a full 40 digit hex commit hash
   */
  static void enforceCommitHash(final String hash, final String message) {
    if (hash == null || !FULL_COMMIT_HASH.matcher(hash).matches()) {
      throw new IllegalArgumentException(message);
    }
  }

  static boolean isDirEmpty(final Path directory) throws IOException {
    try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
      return !entries.iterator().hasNext();
    }
  }
}
