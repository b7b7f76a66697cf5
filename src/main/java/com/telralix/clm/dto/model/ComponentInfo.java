/*
 * Read-only contract over one component's details: an identifier, a hash and match state, license
 * id sets, vulnerabilities and several rating and AI-related objects, all as getters with no
 * setters.
 */
package com.telralix.clm.dto.model;

import com.telralix.clm.dto.model.component.AiModelContentType;
import com.telralix.clm.dto.model.component.ComponentCategory;
import com.telralix.clm.dto.model.component.ComponentIdentifier;
import com.telralix.clm.dto.model.component.HygieneRating;
import com.telralix.clm.dto.model.component.IntegrityRating;

import java.util.List;
import java.util.Set;

/**
 * Read-only view of a component's details.
 */
public interface ComponentInfo
{
  /**
   * @deprecated read the Maven coordinates from {@link #getComponentIdentifier()}.
   */
  @Deprecated
  String getGroupId();

  /**
   * @deprecated read the Maven coordinates from {@link #getComponentIdentifier()}.
   */
  @Deprecated
  String getArtifactId();

  /**
   * @deprecated read the Maven coordinates from {@link #getComponentIdentifier()}.
   */
  @Deprecated
  String getVersion();

  /**
   * For a Maven identifier the coordinates are read by name, as get("groupId"), get("artifactId")
   * and get("version"); isMaven() tells whether those names apply.
   */
  ComponentIdentifier getComponentIdentifier();

  String getHash();

  String getMatchState();

  /**
   * Boxed Long and Integer here, so null is a possible return value.
   */
  Long getCatalogDate();

  Integer getRelativePopularity();

  List<SecurityVulnerability> getSecurityVulnerabilities();

  Set<String> getDeclaredLicenseIds();

  Set<String> getObservedLicenseIds();

  String getIdentificationSource();

  List<ComponentCategory> getComponentCategories();

  HygieneRating getHygieneRating();

  IntegrityRating getIntegrityRating();

  ComponentEndOfLifeStatus getEndOfLife();

  DerivedFromAiModel getDerivedFromAiModel();

  Set<AiModelContentType> getAiModelContentTypes();
}
