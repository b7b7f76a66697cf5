package com.telralix.insight.scan.file;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Parsed form of a Yarn dependency specifier.
 *
 * <p>Yarn lockfile keys can be {@code name@range}, {@code name@npm:alias@range}, or
 * {@code name@protocol:source} (for example {@code workspace:},
 * {@code patch:}, or {@code github:}). This parser keeps the complete value side so package
 * identity and local-source classifications use the same value logic without regex.
 *
 * @param name usable npm-style package name/alias
 * @param protocol source protocol classification
 * @param rawValue exact value after {@code name@}
 * @param installedIdentityName actual installed package name for {@code name@npm:real@range}
 */
record YarnSpecifier(String name, Protocol protocol, String rawValue, String installedIdentityName) {
  private static final Set<Protocol> LOCAL_PROTOCOLS = EnumSet.of(
      Protocol.WORKSPACE, Protocol.LINK, Protocol.FILE,
      Protocol.PORTAL, Protocol.EXEC);

  /** Source protocol used by a Yarn specifier value. */
  enum Protocol {
    NONE,
    NPM,
    WORKSPACE,
    LINK,
    FILE,
    PORTAL,
    EXEC,
    PATCH,
    GITHUB,
    GIT,
    HTTP,
    UNKNOWN
  }

  /**
   * Parses full lockfile keys and quoted {@code name@value} declarations.
   */
  static Optional<YarnSpecifier> parse(String input) {
    // Blank input is rejected, and so is any input holding a comma (such as several specifiers
    // joined in one key); such input is not split.
    if (StringUtils.isBlank(input) || input.indexOf(',') >= 0) {
      return Optional.empty();
    }

    // Start at index 1 so a scoped package name's leading '@' is not mistaken for the delimiter.
    int atIndex = input.indexOf('@', 1);
    // A missing delimiter or a trailing '@' gives empty. For example, "@scope/pkg" has no '@'
    // after index 0.
    if (atIndex == -1 || atIndex == input.length() - 1) {
      return Optional.empty();
    }

    String name = input.substring(0, atIndex);
    String valueSide = input.substring(atIndex + 1);
    if (StringUtils.isBlank(name) || StringUtils.isBlank(valueSide)) {
      return Optional.empty();
    }

    return classify(name, valueSide);
  }

  /**
   * Parses an {@code npm:real@range} alias value.
   */
  static Optional<YarnSpecifier> parseValueSide(String input) {
    if (StringUtils.isBlank(input)) {
      return Optional.empty();
    }

    if (!input.startsWith("npm:")) {
      return Optional.empty();
    }

    String post = input.substring("npm:".length());
    int atIndex = post.indexOf('@', 1);
    if (atIndex == -1 || atIndex == post.length() - 1) {
      return Optional.empty();
    }

    String realName = post.substring(0, atIndex);
    String range = post.substring(atIndex + 1);
    if (StringUtils.isBlank(realName) || StringUtils.isBlank(range)) {
      return Optional.empty();
    }

    // Both the name and the identity are the real package, and rawValue holds only the range.
    return Optional.of(new YarnSpecifier(realName, Protocol.NPM, range, realName));
  }

  /** Stable installed-package identity key. */
  String canonicalKey() {
    // This key is built from the installed name, not the alias, so two aliases of the same package
    // and range produce the same key.
    return installedIdentityName + "@" + rawValue;
  }

  /** Whether this value points at a local source rather than a registry/package source. */
  boolean isLocalProtocol() {
    return LOCAL_PROTOCOLS.contains(protocol);
  }

  private static Optional<YarnSpecifier> classify(String name, String valueSide) {
    if (valueSide.startsWith("npm:")) {
      Optional<YarnSpecifier> aliasTarget = parseValueSide(valueSide);
      if (aliasTarget.isPresent()) {
        YarnSpecifier target = aliasTarget.get();
        // The alias stays as the name, but identity comes from the target. For example,
        // "foo@npm:bar@^1.0" gives name "foo", rawValue "^1.0" and canonicalKey "bar@^1.0".
        return Optional.of(new YarnSpecifier(name, Protocol.NPM, target.rawValue(), target.name()));
      }

      // This handles an alias value with no "@range". For example, "foo@npm:^1.2.3" gives rawValue
      // "^1.2.3" and identity "foo".
      String post = valueSide.substring("npm:".length());
      if (StringUtils.isBlank(post)) {
        return Optional.empty();
      }
      return Optional.of(new YarnSpecifier(name, Protocol.NPM, post, name));
    }

    return Optional.of(new YarnSpecifier(name, detectProtocol(valueSide), valueSide, name));
  }

  private static Protocol detectProtocol(String valueSide) {
    if (valueSide.startsWith("workspace:")) {
      return Protocol.WORKSPACE;
    }
    if (valueSide.startsWith("portal:")) {
      return Protocol.PORTAL;
    }
    if (valueSide.startsWith("github:")) {
      return Protocol.GITHUB;
    }
    if (valueSide.startsWith("patch:")) {
      return Protocol.PATCH;
    }
    if (valueSide.startsWith("link:")) {
      return Protocol.LINK;
    }
    if (valueSide.startsWith("file:")) {
      return Protocol.FILE;
    }
    if (valueSide.startsWith("exec:")) {
      return Protocol.EXEC;
    }
    if (valueSide.startsWith("https:") || valueSide.startsWith("http:")) {
      return Protocol.HTTP;
    }
    if (valueSide.startsWith("git+ssh:") || valueSide.startsWith("git+https:")
        || valueSide.startsWith("git+http:") || valueSide.startsWith("git:")) {
      return Protocol.GIT;
    }
    // A value with no ':' is a plain range (NONE). An unrecognised prefix that has a colon is
    // UNKNOWN.
    return valueSide.indexOf(':') < 0 ? Protocol.NONE : Protocol.UNKNOWN;
  }
}
