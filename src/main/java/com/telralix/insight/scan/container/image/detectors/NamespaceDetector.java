/*
 * Tries sources in a fixed order and uses the first one that names the OS: each os-release file,
 * then lsb-release, alpine-release, debian_version and the Red Hat family release files. Files are
 * read through text, which gives null for an absent entry or one with null data. Key=value files
 * are also parsed by keyValues. Every result is built by namespace, which joins id and version and
 * shortens Alpine versions.
 */
package com.telralix.insight.scan.container.image.detectors;

import com.telralix.insight.scan.container.image.CustomUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names the OS of an image, "id:version" (debian:12, ubuntu:22.04, alpine:3.19, rhel:9.4), from
 * its os-release file, else from the distribution release files.
 */
public class NamespaceDetector {

  private static final List<String> OS_RELEASE_FILES = List.of(
      CustomUtils.normalizePathSeparators("etc/os-release"),
      CustomUtils.normalizePathSeparators("usr/lib/os-release"));
  private static final String LSB_RELEASE = CustomUtils.normalizePathSeparators("etc/lsb-release");
  private static final String ALPINE_RELEASE = CustomUtils.normalizePathSeparators("etc/alpine-release");
  private static final String DEBIAN_VERSION = CustomUtils.normalizePathSeparators("etc/debian_version");
  private static final List<String> REDHAT_RELEASE_FILES = List.of(
      CustomUtils.normalizePathSeparators("etc/centos-release"),
      CustomUtils.normalizePathSeparators("etc/fedora-release"),
      CustomUtils.normalizePathSeparators("etc/redhat-release"),
      CustomUtils.normalizePathSeparators("etc/system-release"));

  private static final String ALPINE = "alpine";
  private static final Pattern MAJOR_MINOR = Pattern.compile("^(\\d+\\.\\d+)");
  private static final Pattern MAJOR = Pattern.compile("^(\\d+)\\.");
  /**
   * "CentOS Linux release 7.9.2009 (Core)", "Red Hat Enterprise Linux release 8.9 (Ootpa)",
   * "Fedora release 39 (Thirty Nine)".
   */
  private static final Pattern REDHAT_RELEASE = Pattern.compile("^(.*?) release (\\d[\\d.]*)");

  private NamespaceDetector() {}

  /**
   * @return the namespace, or null when no file names the OS
   */
  public static Features.Namespace detectNamespace(Map<String, FeatureFile> files) {
    for (String osRelease : OS_RELEASE_FILES) {
      Map<String, String> values = keyValues(text(files, osRelease));
      String id = values.get("ID");
      String version = values.get("VERSION_ID");
      // Both ID and VERSION_ID must be non-empty, otherwise the next source is tried. ID=ubuntu
      // with VERSION_ID="22.04" gives ubuntu:22.04 once keyValues strips the quotes.
      if (id != null && !id.isEmpty() && version != null && !version.isEmpty()) {
        return namespace(id, version);
      }
    }

    Map<String, String> lsb = keyValues(text(files, LSB_RELEASE));
    String lsbId = lsb.get("DISTRIB_ID");
    String lsbRelease = lsb.get("DISTRIB_RELEASE");
    if (lsbId != null && !lsbId.isEmpty() && lsbRelease != null && !lsbRelease.isEmpty()) {
      // DISTRIB_ID is lowercased, so DISTRIB_ID=Ubuntu with DISTRIB_RELEASE=22.04 gives
      // ubuntu:22.04, while the os-release ID is used as written.
      return namespace(lsbId.toLowerCase(Locale.ROOT), lsbRelease);
    }

    String alpine = text(files, ALPINE_RELEASE);
    if (alpine != null && !alpine.isBlank()) {
      // The whole trimmed file text is the version, so 3.19.1 becomes alpine:3.19 in namespace.
      return namespace(ALPINE, alpine.trim());
    }

    String debian = text(files, DEBIAN_VERSION);
    if (debian != null) {
      // "12.5" names debian:12; "trixie/sid" names no version
      Matcher m = MAJOR.matcher(debian.trim() + ".");
      // The dot appended before matching lets a bare "12" match as "12." as well; only the digits
      // before the first dot are kept.
      if (m.find()) {
        return namespace("debian", m.group(1));
      }
    }

    for (String release : REDHAT_RELEASE_FILES) {
      String line = text(files, release);
      if (line == null) {
        continue;
      }
      Matcher m = REDHAT_RELEASE.matcher(line.trim());
      // The lazy group stops at the first " release ", so "CentOS Linux release 7.9.2009 (Core)"
      // gives centos:7.9.2009 with the full dotted version. Files are tried in list order, and the
      // first one that matches wins.
      if (m.find()) {
        String distro = m.group(1).toLowerCase(Locale.ROOT);
        // Any other name keeps its first lowercased word, so a line "X Linux release 2" gives x:2.
        String id = distro.startsWith("centos") ? "centos"
            : distro.startsWith("fedora") ? "fedora"
            : distro.startsWith("red hat") ? "rhel"
            : distro.split(" ")[0];
        return namespace(id, m.group(2));
      }
    }
    return null;
  }

  /**
   * Alpine versions carry the patch level (3.19.1); the namespace keeps major.minor.
   */
  private static Features.Namespace namespace(String id, String version) {
    String v = version;
    if (ALPINE.equals(id)) {
      // A version without leading major.minor digits, such as edge, is kept whole, giving
      // alpine:edge.
      Matcher m = MAJOR_MINOR.matcher(version);
      if (m.find()) {
        v = m.group(1);
      }
    }
    return new Features.Namespace(id + ":" + v);
  }

  private static String text(Map<String, FeatureFile> files, String name) {
    FeatureFile file = files.get(name);
    if (file == null || file.getData() == null) {
      return null;
    }
    return new String(file.getData(), StandardCharsets.UTF_8);
  }

  /**
   * KEY=value lines, quotes around the value removed.
   */
  private static Map<String, String> keyValues(String text) {
    Map<String, String> values = new HashMap<>();
    if (text == null) {
      return values;
    }
    for (String line : text.split("\\r?\\n")) {
      int eq = line.indexOf('=');
      // Skips comment lines and lines with no key before '='. Key and value are trimmed, and a
      // later duplicate key replaces an earlier one.
      if (eq <= 0 || line.trim().startsWith("#")) {
        continue;
      }
      String value = line.substring(eq + 1).trim();
      // Quotes are removed only when the same quote opens and closes the value, so NAME="Debian
      // GNU/Linux" gives Debian GNU/Linux, while a value opening with " and closing with ' stays
      // as written.
      if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'")) && value.endsWith(value.substring(0, 1))) {
        value = value.substring(1, value.length() - 1);
      }
      values.put(line.substring(0, eq).trim(), value);
    }
    return values;
  }
}
