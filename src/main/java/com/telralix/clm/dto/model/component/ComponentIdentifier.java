/*
 * Value object made only through the per-ecosystem factories or by Jackson through the private
 * creator. Each factory calls create with a fixed format string and its own coordinate names, so
 * readers must call get with the names the matching factory used, as PackageUrlIdentifier does.
 * isMaven is the one format test offered. No setter exists and the map is never handed out, so an
 * identifier does not change after construction.
 */
package com.telralix.clm.dto.model.component;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Identifies a component by its format (ecosystem) and the named coordinates of that format. Travels inside
 * ComponentDetails as JSON, written and read by Jackson as {"format": ..., "coordinates": {...}}.
 */
public class ComponentIdentifier
{
  /**
   * These strings are the values written as "format" and the case labels PackageUrlIdentifier
   * switches on, so changing one changes the JSON written and the purl mapping together.
   */
  private static final String MAVEN = "maven";

  private static final String NUGET = "nuget";

  private static final String GOLANG = "golang";

  private static final String NPM = "npm";

  private static final String PYPI = "pypi";

  private static final String RUBY_GEMS = "gem";

  private static final String COMPOSER = "composer";

  private static final String CONTAINER = "container";

  @JsonProperty("format")
  private final String format;

  /**
   * Coordinate names in the order the factory gives them; a coordinate passed as null is kept with a null value.
   */
  @JsonProperty("coordinates")
  private final Map<String, String> coordinates;

  /**
   * Jackson reads both properties through this constructor; a JSON object without "coordinates"
   * gives a null map here.
   */
  @JsonCreator
  private ComponentIdentifier(
      @JsonProperty("format") final String format,
      @JsonProperty("coordinates") final Map<String, String> coordinates)
  {
    this.format = format;
    this.coordinates = coordinates;
  }

  private static ComponentIdentifier create(final String format, final String... namesAndValues) {
    final Map<String, String> coordinates = new LinkedHashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      coordinates.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return new ComponentIdentifier(format, coordinates);
  }

  public static ComponentIdentifier createMavenCoordinates(
      final String groupId,
      final String artifactId,
      final String version)
  {
    return create(MAVEN, "groupId", groupId, "artifactId", artifactId, "version", version);
  }

  public static ComponentIdentifier createNugetCoordinates(final String id, final String version) {
    return create(NUGET, "id", id, "version", version);
  }

  /**
   * @param name the module path, e.g. "github.com/foo/bar".
   */
  public static ComponentIdentifier createGolangCoordinates(final String name, final String version) {
    return create(GOLANG, "name", name, "version", version);
  }

  /**
   * @param packageId the package name, scoped ones included, e.g. "@scope/pkg".
   */
  public static ComponentIdentifier createNpmCoordinates(final String packageId, final String version) {
    return create(NPM, "packageId", packageId, "version", version);
  }

  public static ComponentIdentifier createPypiCoordinates(
      final String name,
      final String version,
      final String qualifier,
      final String extension)
  {
    // All four pypi names are always stored, so qualifier and extension appear with null values
    // when not given.
    return create(PYPI, "name", name, "version", version, "qualifier", qualifier, "extension", extension);
  }

  public static ComponentIdentifier createRubyGemsCoordinates(
      final String name,
      final String version,
      final String platform)
  {
    return create(RUBY_GEMS, "name", name, "version", version, "platform", platform);
  }

  public static ComponentIdentifier createComposerCoordinates(
      final String namespace,
      final String name,
      final String version)
  {
    return create(COMPOSER, "namespace", namespace, "name", name, "version", version);
  }

  public static ComponentIdentifier createContainerCoordinates(
      final String namespace,
      final String name,
      final String version)
  {
    // Same coordinate names as composer; only the format string tells the two apart.
    return create(CONTAINER, "namespace", namespace, "name", name, "version", version);
  }

  public String getFormat() {
    return format;
  }

  @JsonIgnore
  public boolean isMaven() {
    // Comparing from the constant makes a null format give false instead of throwing.
    return MAVEN.equals(format);
  }

  /**
   * @return the value of the named coordinate, or null when this identifier has no such coordinate.
   */
  public String get(final String coordinateName) {
    // Null comes back both for a missing name and for a name stored with a null value; the two
    // can't be told apart here.
    return coordinates.get(coordinateName);
  }
}
