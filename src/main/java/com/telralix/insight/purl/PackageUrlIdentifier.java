/*
 * Converts a ComponentIdentifier into a validated purl once, at construction, and afterwards only
 * answers questions about it. fromComponentIdentifier sets the version, picks the purl type and
 * fills namespace, name and qualifiers from the coordinate names the ComponentIdentifier factories
 * use. It then lets PackageURLBuilder.build check the result, and every failure comes out as
 * IllegalArgumentException. The getters read back the built PackageURL.
 */
package com.telralix.insight.purl;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURL;
import com.github.packageurl.PackageURLBuilder;
import com.telralix.clm.dto.model.component.ComponentIdentifier;

import org.apache.commons.lang3.StringUtils;

/**
 * The package URL (purl) of a component, built with packageurl-java from a {@link ComponentIdentifier}. The
 * namespace, name and version are those of the purl, so they may differ from the identifier's coordinates where
 * the purl type normalizes them (pypi names, for example).
 */
public class PackageUrlIdentifier
{
  private final PackageURL packageUrl;

  private PackageUrlIdentifier(final PackageURL packageUrl) {
    this.packageUrl = packageUrl;
  }

  /**
   * Maps each identifier format to its purl type: maven, nuget, golang, npm, pypi, gem and composer keep their
   * names, container coordinates become docker. Golang module paths and scoped npm packages are split at the
   * last slash into namespace and name, as the purl types define them. The pypi qualifier and extension, when
   * set, become purl qualifiers of the same names.
   *
   * @throws IllegalArgumentException when the format is unknown or the coordinates make no valid purl.
   */
  public static PackageUrlIdentifier fromComponentIdentifier(final ComponentIdentifier componentIdentifier) {
    // Version is taken for every format before the type is known; a null version leaves the purl
    // without an "@version" part.
    final PackageURLBuilder builder = PackageURLBuilder.aPackageURL()
        .withVersion(componentIdentifier.get("version"));
    // A null format throws NullPointerException from the string switch, before the default branch
    // is reached.
    switch (componentIdentifier.getFormat()) {
      case "maven":
        builder.withType(PackageURL.StandardTypes.MAVEN)
            .withNamespace(componentIdentifier.get("groupId"))
            .withName(componentIdentifier.get("artifactId"));
        break;
      case "nuget":
        // Nuget ids have no namespace part here.
        builder.withType(PackageURL.StandardTypes.NUGET).withName(componentIdentifier.get("id"));
        break;
      case "golang":
        // withType returns the same builder, so withPath fills namespace and name on the builder
        // that build later uses.
        withPath(builder.withType(PackageURL.StandardTypes.GOLANG), componentIdentifier.get("name"));
        break;
      case "npm":
        withPath(builder.withType(PackageURL.StandardTypes.NPM), componentIdentifier.get("packageId"));
        break;
      case "pypi":
        builder.withType(PackageURL.StandardTypes.PYPI).withName(componentIdentifier.get("name"));
        // Only nonempty values are added, so a pypi identifier with both unset gives a purl with
        // no qualifiers; extension "whl" alone gives "?extension=whl".
        withQualifierIfSet(builder, "qualifier", componentIdentifier.get("qualifier"));
        withQualifierIfSet(builder, "extension", componentIdentifier.get("extension"));
        break;
      case "gem":
        builder.withType(PackageURL.StandardTypes.GEM).withName(componentIdentifier.get("name"));
        break;
      case "composer":
        builder.withType(PackageURL.StandardTypes.COMPOSER)
            .withNamespace(componentIdentifier.get("namespace"))
            .withName(componentIdentifier.get("name"));
        break;
      case "container":
        builder.withType(PackageURL.StandardTypes.DOCKER)
            .withNamespace(componentIdentifier.get("namespace"))
            .withName(componentIdentifier.get("name"));
        break;
      default:
        throw new IllegalArgumentException("Unsupported component format: " + componentIdentifier.getFormat());
    }
    try {
      // build checks the parts against the rules of the chosen type and throws
      // MalformedPackageURLException when they don't fit.
      return new PackageUrlIdentifier(builder.build());
    } catch (final MalformedPackageURLException e) {
      // Rethrown unchecked with the format named and the library's exception kept as cause, so
      // callers handle one exception type.
      throw new IllegalArgumentException(
          "Invalid package URL coordinates for format " + componentIdentifier.getFormat() + ": " + e.getMessage(), e);
    }
  }

  /**
   * "github.com/foo/bar" gives namespace "github.com/foo" and name "bar"; a path without a slash is the name alone.
   */
  private static void withPath(final PackageURLBuilder builder, final String path) {
    // StringUtils.contains is false for null, so a null path goes to withName as null.
    // "@scope/pkg" gives namespace "@scope" and name "pkg"; "a/b/c" gives "a/b" and "c".
    if (StringUtils.contains(path, '/')) {
      builder.withNamespace(StringUtils.substringBeforeLast(path, "/"))
          .withName(StringUtils.substringAfterLast(path, "/"));
    } else {
      builder.withName(path);
    }
  }

  private static void withQualifierIfSet(final PackageURLBuilder builder, final String key, final String value) {
    // isNotEmpty skips both null and "".
    if (StringUtils.isNotEmpty(value)) {
      builder.withQualifier(key, value);
    }
  }

  /**
   * Null for nuget and gem, whose branches set no namespace; a golang or npm path without a slash
   * also has none.
   */
  public String getNamespace() {
    return packageUrl.getNamespace();
  }

  public String getName() {
    return packageUrl.getName();
  }

  public String getVersion() {
    return packageUrl.getVersion();
  }

  /**
   * @return the canonical form of the package URL, e.g. "pkg:maven/org.slf4j/slf4j-api@2.0.17".
   */
  public String getPackageUrl() {
    return packageUrl.canonicalize();
  }
}
