/*
 * Turns the merged image's package files into FeatureVersion entries. detectFeatures walks the
 * files in path order and passes dpkg and apk database text to addParagraphPackages, which
 * collects a name and a version per paragraph. Rpm list files are read line by line in place.
 * Busybox is looked at last, so a database entry for it wins over the binary's banner. Each
 * feature takes the inBase flag of the file it came from.
 */
package com.telralix.insight.scan.container.image.detectors;

import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the installed OS packages of an image from its merged package files.
 */
public class Features {

  private static final Logger log = LoggerFactory.getLogger(Features.class);

  /**
   * Both paths are built with CustomUtils.normalizePathSeparators, like NamespaceDetector's paths,
   * and are compared with map keys as exact strings.
   */
  static final String APK_INSTALLED = CustomUtils.normalizePathSeparators("lib/apk/db/installed");
  static final String BUSYBOX = CustomUtils.normalizePathSeparators("bin/busybox");
  private static final String BUSYBOX_NAME = "busybox";

  /**
   * The banner compiled into the busybox binary, e.g. "BusyBox v1.36.1 (2023-11-07 18:53:09 UTC)".
   */
  private static final Pattern BUSYBOX_VERSION = Pattern.compile("BusyBox v([0-9][0-9.]*[0-9])");

  /**
   * The OS of an image as "id:version", e.g. "debian:12".
   */
  public static class Namespace {
    private final String name;

    public Namespace(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private Features() {}

  /**
   * One feature per installed package of the dpkg status (and status.d files), the apk database
   * and the rpm package list, then busybox with the version its binary carries unless a package
   * database already lists busybox. The files are the merged image's, keyed by their path in the
   * image. The namespace does not change what is read.
   */
  public static List<FeatureVersion> detectFeatures(String namespace, Map<String, FeatureFile> files) {
    List<FeatureVersion> features = new ArrayList<>();
    // sorted, so the order does not depend on the map
    Map<String, FeatureFile> sorted = new TreeMap<>(files);
    for (Map.Entry<String, FeatureFile> entry : sorted.entrySet()) {
      String filename = entry.getKey();
      FeatureFile file = entry.getValue();
      if (file.getData() == null) {
        continue;
      }
      String text = new String(file.getData(), StandardCharsets.UTF_8);
      // Any key under the dpkg status directory counts, so each status.d file adds its own
      // paragraphs.
      if (filename.equals(ScanUtils.DPKG_STATUS) || filename.startsWith(ScanUtils.DPKG_STATUS_DIR)) {
        addParagraphPackages(text, "Package:", "Version:", file.isInBase(), features);
      } else if (filename.equals(APK_INSTALLED)) {
        addParagraphPackages(text, "P:", "V:", file.isInBase(), features);
      } else if (ScanUtils.RPM_PKG_Files.contains(filename)) {
        for (String line : text.split("\n")) {
          // Each rpm line is read as name and version, and later fields are ignored: "bash
          // 5.1.8-6.el9 x86_64" gives bash 5.1.8-6.el9. Lines with fewer than two fields are
          // dropped.
          String[] fields = line.trim().split(" ");
          if (fields.length >= 2) {
            features.add(new FeatureVersion(fields[0], fields[1], file.isInBase()));
          }
        }
      }
    }
    FeatureFile busybox = files.get(BUSYBOX);
    // The features already gathered are checked first, so when the apk or dpkg database lists
    // busybox, the binary is never read.
    if (busybox != null && busybox.getData() != null
        && features.stream().noneMatch(f -> BUSYBOX_NAME.equals(f.getPackage()))) {
      // ISO-8859-1 maps each byte to exactly one char, so the binary decodes without loss. The
      // version must end in a digit, so a banner "BusyBox v1.36." gives 1.36.
      Matcher m = BUSYBOX_VERSION.matcher(new String(busybox.getData(), StandardCharsets.ISO_8859_1));
      if (m.find()) {
        features.add(new FeatureVersion(BUSYBOX_NAME, m.group(1), busybox.isInBase()));
      }
    }
    log.debug("namespace {}: {} features", namespace, features.size());
    return features;
  }

  /**
   * Reads "Key: value" paragraphs separated by blank lines (dpkg status, apk "P:"/"V:" records)
   * and adds a feature for each paragraph with a name and a version.
   */
  private static void addParagraphPackages(
      String text, String nameKey, String versionKey, boolean inBase, List<FeatureVersion> features) {
    String name = null;
    String version = null;
    // The appended newline and the -1 limit end the text with a blank line. This adds the last
    // paragraph even without a trailing newline, e.g. "P:musl" then "V:1.2.4" gives musl 1.2.4.
    for (String line : (text + "\n").split("\\r?\\n", -1)) {
      // Whitespace-only lines also end a paragraph. A paragraph missing either key adds nothing,
      // and a key repeated within one paragraph keeps its last value.
      if (line.isBlank()) {
        if (name != null && version != null) {
          features.add(new FeatureVersion(name, version, inBase));
        }
        name = null;
        version = null;
      } else if (line.startsWith(nameKey)) {
        name = line.substring(nameKey.length()).trim();
      } else if (line.startsWith(versionKey)) {
        version = line.substring(versionKey.length()).trim();
      }
    }
  }
}
