/*
 * Stateless static helpers for the image scan. They shape paths and folder names for layers,
 * create temp folders and report failures there as ContainerImageScanException with
 * SCAN_ERR_FILE_SYSTEM, and read and write JSON through one shared ObjectMapper.
 */
package com.telralix.insight.scan.container.image;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Small helpers shared by the container image scan: path names, temp folders and JSON.
 */
public class CustomUtils {

  /**
   * An ObjectMapper may be shared across threads once configured, so it is built once; unknown
   * JSON fields are skipped for every readJsonValue call.
   */
  private static final ObjectMapper MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private CustomUtils() {}

  /**
   * Turns the '/' separators of a layer-relative path into the platform's, so the path matches
   * the keys built from files on disk.
   */
  public static String normalizePathSeparators(final String path) {
    // On Unix-like systems the separator is already '/', so the text comes back unchanged; on
    // Windows "a/b" becomes "a\b".
    return path.replace('/', File.separatorChar);
  }

  /**
   * Makes one safe folder name out of a layer id: "sha256:ab12" gives "sha256_ab12" and
   * "ab12/layer.tar" gives "ab12_layer.tar".
   */
  public static String sanitizePathname(final String name) {
    String sanitized = name.replaceAll("[^A-Za-z0-9._-]", "_");
    // Names that would be no folder, the current folder or the parent folder are changed: "" gives
    // "_", "." gives "__" and ".." gives "___". Different names can give the same result, as "a:b"
    // and "a/b" both give "a_b".
    if (sanitized.isEmpty() || sanitized.equals(".") || sanitized.equals("..")) {
      sanitized = sanitized.replace('.', '_') + "_";
    }
    return sanitized;
  }

  /**
   * Creates a new folder under storageDirectory, or under the system temp folder when it is null.
   */
  public static Path createTempDirectory(final Path storageDirectory, final String prefix)
      throws ContainerImageScanException
  {
    try {
      if (storageDirectory == null) {
        return Files.createTempDirectory(prefix);
      }
      // Missing parents of storageDirectory are made first, since createTempDirectory needs its
      // folder to exist; the new folder gets a random suffix after prefix.
      Files.createDirectories(storageDirectory);
      return Files.createTempDirectory(storageDirectory, prefix);
    } catch (IOException e) {
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_FILE_SYSTEM, e);
    }
  }

  /**
   * Reads one JSON value and closes the stream. Fields the class does not know are ignored.
   */
  public static <T> T readJsonValue(final InputStream inputStream, final Class<T> valueType) throws IOException {
    // The caller's stream is closed even when parsing fails.
    try (InputStream in = inputStream) {
      return MAPPER.readValue(in, valueType);
    }
  }

  public static String writeValueAsString(final Object value) throws JsonProcessingException {
    return MAPPER.writeValueAsString(value);
  }
}
