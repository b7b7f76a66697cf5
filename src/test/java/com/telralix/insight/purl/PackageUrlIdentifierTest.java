package com.telralix.insight.purl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.packageurl.PackageURL;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PackageUrlIdentifierTest
{
  @Test
  void eachFormatGivesPurlThatParsesBack() throws Exception {
    // identifier, then expected type, namespace, name, version of the parsed purl
    final Map<ComponentIdentifier, List<String>> cases = Map.of(
        ComponentIdentifier.createMavenCoordinates("org.slf4j", "slf4j-api", "2.0.17"),
        Arrays.asList("maven", "org.slf4j", "slf4j-api", "2.0.17"),
        ComponentIdentifier.createNugetCoordinates("Newtonsoft.Json", "13.0.1"),
        Arrays.asList("nuget", null, "Newtonsoft.Json", "13.0.1"),
        ComponentIdentifier.createGolangCoordinates("github.com/pkg/errors", "v0.9.1"),
        Arrays.asList("golang", "github.com/pkg", "errors", "v0.9.1"),
        ComponentIdentifier.createNpmCoordinates("@types/node", "20.1.0"),
        Arrays.asList("npm", "@types", "node", "20.1.0"),
        ComponentIdentifier.createPypiCoordinates("requests", "2.31.0", null, null),
        Arrays.asList("pypi", null, "requests", "2.31.0"),
        ComponentIdentifier.createRubyGemsCoordinates("rails", "7.1.0", null),
        Arrays.asList("gem", null, "rails", "7.1.0"),
        ComponentIdentifier.createComposerCoordinates("laravel", "framework", "10.0.0"),
        Arrays.asList("composer", "laravel", "framework", "10.0.0"),
        ComponentIdentifier.createContainerCoordinates("library", "nginx", "1.25"),
        Arrays.asList("docker", "library", "nginx", "1.25"));

    for (final Map.Entry<ComponentIdentifier, List<String>> c : cases.entrySet()) {
      final PackageUrlIdentifier identifier = PackageUrlIdentifier.fromComponentIdentifier(c.getKey());
      final PackageURL parsed = new PackageURL(identifier.getPackageUrl());
      final List<String> expected = c.getValue();
      assertEquals(expected, Arrays.asList(parsed.getType(), parsed.getNamespace(), parsed.getName(), parsed.getVersion()),
          identifier.getPackageUrl());
      assertEquals(expected.subList(1, 4),
          Arrays.asList(identifier.getNamespace(), identifier.getName(), identifier.getVersion()));
      assertNull(parsed.getQualifiers(), "no qualifiers unless pypi ones are set");
    }
  }

  @Test
  void pypiQualifierAndExtensionBecomeQualifiers() throws Exception {
    final PackageUrlIdentifier identifier = PackageUrlIdentifier.fromComponentIdentifier(
        ComponentIdentifier.createPypiCoordinates("requests", "2.31.0", "py3-none-any", "whl"));
    assertEquals(Map.of("qualifier", "py3-none-any", "extension", "whl"),
        new PackageURL(identifier.getPackageUrl()).getQualifiers());
  }

  @Test
  void identifierReadFromJsonStillGivesPurlAndBadOnesAreRejected() throws Exception {
    final ObjectMapper mapper = new ObjectMapper();
    final ComponentIdentifier read = mapper.readValue(
        mapper.writeValueAsString(ComponentIdentifier.createContainerCoordinates("org", "app", "1")),
        ComponentIdentifier.class);
    assertEquals("pkg:docker/org/app@1", PackageUrlIdentifier.fromComponentIdentifier(read).getPackageUrl());

    final ComponentIdentifier unknown = mapper.readValue(
        "{\"format\":\"cargo\",\"coordinates\":{\"name\":\"x\"}}", ComponentIdentifier.class);
    assertThrows(IllegalArgumentException.class, () -> PackageUrlIdentifier.fromComponentIdentifier(unknown));
    assertThrows(IllegalArgumentException.class,
        () -> PackageUrlIdentifier.fromComponentIdentifier(ComponentIdentifier.createNugetCoordinates(null, "1")));
  }
}
