package com.telralix.clm.dto.model.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.License;
import com.telralix.clm.dto.model.SecurityVulnerability;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComponentDetailsTest
{
  private static Set<License> licenses(final String... ids) {
    final Set<License> licenses = new LinkedHashSet<>();
    for (final String id : ids) {
      final License license = new License();
      license.setLicenseId(id);
      licenses.add(license);
    }
    return licenses;
  }

  @Test
  void jsonRoundTripKeepsIdentifierLicensesAndVulnerability() throws Exception {
    final ComponentDetails details = new ComponentDetails(
        ComponentIdentifier.createMavenCoordinates("org.slf4j", "slf4j-api", "2.0.17"));
    details.setHash("0123456789abcdef0123");
    details.setDeclaredLicenses(licenses("MIT"));
    details.setObservedLicenses(licenses("BSD-3-Clause"));
    details.addSecurityVulnerability(new SecurityVulnerability());

    final ObjectMapper mapper = new ObjectMapper();
    final String json = mapper.writeValueAsString(details);
    final ComponentDetails read = mapper.readValue(json, ComponentDetails.class);

    assertTrue(read.getComponentIdentifier().isMaven());
    assertEquals("org.slf4j", read.getComponentIdentifier().get("groupId"));
    assertEquals("slf4j-api", read.getArtifactId());
    assertEquals("2.0.17", read.getVersion());
    assertEquals("0123456789abcdef0123", read.getHash());
    assertEquals(Set.of("MIT"), read.getDeclaredLicenseIds());
    assertEquals(Set.of("BSD-3-Clause"), read.getObservedLicenseIds());
    assertEquals(1, read.getSecurityVulnerabilities().size());
    // nothing is lost or added: the read-only maven getters and license ids are written but not read back
    assertEquals(json, mapper.writeValueAsString(read));
  }

  @Test
  void mavenGettersComeOnlyFromMavenIdentifier() {
    @SuppressWarnings("deprecation")
    final ComponentDetails maven = new ComponentDetails("g", "a", "1");
    assertEquals(List.of("g", "a", "1"), List.of(maven.getGroupId(), maven.getArtifactId(), maven.getVersion()));

    final List<ComponentDetails> others = List.of(
        new ComponentDetails(ComponentIdentifier.createComposerCoordinates("g", "a", "1")),
        new ComponentDetails(ComponentIdentifier.createNpmCoordinates("a", "1")),
        new ComponentDetails());
    for (final ComponentDetails other : others) {
      assertNull(other.getGroupId());
      assertNull(other.getArtifactId());
      assertNull(other.getVersion());
    }
  }

  @Test
  void licenseIdsKeepOrderAndCollapseRepeats() {
    final ComponentDetails details = new ComponentDetails();
    details.setDeclaredLicenses(licenses("GPL-2.0", "MIT", "GPL-2.0", "Apache-2.0"));
    details.setObservedLicenses(licenses("MIT", "MIT"));

    assertEquals(List.of("GPL-2.0", "MIT", "Apache-2.0"), List.copyOf(details.getDeclaredLicenseIds()));
    assertEquals(List.of("MIT"), List.copyOf(details.getObservedLicenseIds()));
    assertTrue(new ComponentDetails().getObservedLicenseIds().isEmpty());

    details.setDeclaredLicenses(null);
    assertNull(details.getDeclaredLicenseIds());
  }

  @Test
  void addSecurityVulnerabilityIgnoresNull() {
    final ComponentDetails details = new ComponentDetails();
    details.addSecurityVulnerability(null);
    assertTrue(details.getSecurityVulnerabilities().isEmpty());
  }
}
