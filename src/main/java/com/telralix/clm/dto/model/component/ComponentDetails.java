/*
 * Mutable data holder for one component's identity, licenses, security findings, policy results
 * and ratings, bound to JSON through Jackson and exposed through ComponentInfo. The no-argument
 * constructor seeds the declared, overridden and effective license sets, the vulnerability list
 * and the threat-level map with empty collections. The other constructors call it first and then
 * set componentIdentifier. Setters replace those collections by reference, so passing null undoes
 * the seeding. The Maven coordinate getters and the license-id views are computed on every call
 * from componentIdentifier and the license sets instead of being stored.
 */
package com.telralix.clm.dto.model.component;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.clm.dto.model.ComponentEndOfLifeStatus;
import com.telralix.clm.dto.model.ComponentInfo;
import com.telralix.clm.dto.model.DerivedFromAiModel;
import com.telralix.clm.dto.model.License;
import com.telralix.clm.dto.model.SecurityVulnerability;
import com.telralix.clm.dto.model.ide.LicenseStatus;
import com.telralix.clm.dto.model.policy.PolicyAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentDetails
    implements ComponentInfo
{
  private String hash;

  private String matchState;

  private String packageUrl;

  private Set<License> declaredLicenses;

  /**
   * Initialised at the field rather than in the constructor, so every constructor path starts with
   * an empty insertion-ordered set.
   */
  private Set<License> observedLicenses = new LinkedHashSet<>();

  private Set<License> overriddenLicenses;

  /**
   * Starts as an empty HashMap, so iteration order over the String keys is not defined.
   */
  private Map<String, Integer> policyMaxThreatLevelsByCategory;

  private Set<License> effectiveLicenses;

  private LicenseStatus effectiveLicenseStatus;

  private Long catalogDate;

  private Integer relativePopularity;

  private List<SecurityVulnerability> securityVulnerabilities;

  private String website;

  private List<PolicyAlert> policyAlerts;

  private Integer licenseThreatLevel;

  private List<String> licenseThreatGroupNames;

  /**
   * @deprecated ONLY FOR BACKWARDS COMPATIBILITY.
   */
  @Deprecated
  private boolean majorRevisionStep;

  private String identificationSource;

  private String identificationSourceComment;

  private ComponentIdentifier componentIdentifier;

  private List<ComponentCategory> componentCategories;

  private HygieneRating hygieneRating;

  private IntegrityRating integrityRating;

  private Integer breakingChangesCount;
  
  private AnalyzerFeatures analyzerFeatures;

  private Boolean variantSelected;

  private Integer violatedPolicyCount;

  private Float highestSecurityVulnerabilitySeverity;

  private Integer securityVulnerabilityCount;

  private ComponentEndOfLifeStatus endOfLife;

  /**
   * NON_NULL drops this property from serialized output while it is null; other fields follow the
   * mapper's own inclusion setting.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private DerivedFromAiModel derivedFromAiModel;

  /**
   * NON_EMPTY drops the property both while the set is null, as it is after construction, and when
   * it is an empty set.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Set<AiModelContentType> aiModelContentTypes;

  /**
   * Fields not seeded here or at their declaration start as null: policyAlerts,
   * licenseThreatGroupNames, componentCategories, aiModelContentTypes and all scalar wrappers.
   * Callers must null-check these fields.
   */
  public ComponentDetails() {
    this.declaredLicenses = new LinkedHashSet<>();
    this.overriddenLicenses = new LinkedHashSet<>();
    this.effectiveLicenses = new LinkedHashSet<>();
    this.securityVulnerabilities = new ArrayList<>();
    this.policyMaxThreatLevelsByCategory = new HashMap<>();

  }

  /**
   * Chains to the no-argument constructor so the collections are seeded before the identifier is
   * built from the three coordinates.
   */
  @Deprecated
  public ComponentDetails(final String groupId, final String artifactId, final String version) {
    this();
    this.componentIdentifier = ComponentIdentifier.createMavenCoordinates(groupId, artifactId, version);
  }

  /**
   * The identifier is stored by reference and may be null, in which case the coordinate getters
   * all return null.
   */
  public ComponentDetails(final ComponentIdentifier componentIdentifier) {
    this();
    this.componentIdentifier = componentIdentifier;
  }

  @Override
  @Deprecated
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  public String getArtifactId() {
    return getMavenCoordinate("artifactId");
  }

  @Override
  public Long getCatalogDate() {
    return catalogDate;
  }

  public Set<License> getDeclaredLicenses() {
    return declaredLicenses;
  }

  @Override
  @Deprecated
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  public String getGroupId() {
    return getMavenCoordinate("groupId");
  }

  public Set<License> getObservedLicenses() {
    return observedLicenses;
  }

  public Set<License> getOverriddenLicenses() {
    return overriddenLicenses;
  }

  public Set<License> getEffectiveLicenses() {
    return effectiveLicenses;
  }

  public LicenseStatus getEffectiveLicenseStatus() {
    return effectiveLicenseStatus;
  }

  public void setEffectiveLicenses(final Set<License> effectiveLicenses) {
    this.effectiveLicenses = effectiveLicenses;
  }

  public void setEffectiveLicenseStatus(final LicenseStatus effectiveLicenseStatus) {
    this.effectiveLicenseStatus = effectiveLicenseStatus;
  }

  public List<PolicyAlert> getPolicyAlerts() {
    return policyAlerts;
  }

  @Override
  public Integer getRelativePopularity() {
    return relativePopularity;
  }

  @Override
  public List<SecurityVulnerability> getSecurityVulnerabilities() {
    return securityVulnerabilities;
  }

  public Map<String, Integer> getPolicyMaxThreatLevelsByCategory() {
    return policyMaxThreatLevelsByCategory;
  }

  @Override
  @Deprecated
  @JsonProperty(access = JsonProperty.Access.READ_ONLY)
  public String getVersion() {
    return getMavenCoordinate("version");
  }

  /**
   * Returns null when there is no identifier or it is not Maven; otherwise looks the coordinate up
   * by its key name. For example, a non-Maven identifier makes getGroupId, getArtifactId and
   * getVersion all return null.
   */
  private String getMavenCoordinate(final String coordinate) {
    return (componentIdentifier != null && componentIdentifier.isMaven()) ? (componentIdentifier.get(coordinate)) : null;
  }

  public void setCatalogDate(final Long catalogDate) {
    this.catalogDate = catalogDate;
  }

  /**
   * Stores the caller's set itself, without copying, so later changes the caller makes to it show
   * through here.
   */
  public void setDeclaredLicenses(final Set<License> declaredLicenses) {
    this.declaredLicenses = declaredLicenses;
  }

  public void setObservedLicenses(final Set<License> observedLicenses) {
    this.observedLicenses = observedLicenses;
  }

  public void setOverriddenLicenses(final Set<License> overriddenLicenses) {
    this.overriddenLicenses = overriddenLicenses;
  }

  public void setPolicyAlerts(final List<PolicyAlert> policyAlerts) {
    this.policyAlerts = policyAlerts;
  }

  public void setRelativePopularity(final Integer relativePopularity) {
    this.relativePopularity = relativePopularity;
  }

  public void setSecurityVulnerabilities(final List<SecurityVulnerability> securityVulnerabilities) {
    this.securityVulnerabilities = securityVulnerabilities;
  }

  /**
   * A null argument is silently ignored. The list must be non-null and accept additions, which
   * holds for the list the constructor creates but not after setSecurityVulnerabilities(null).
   */
  public void addSecurityVulnerability(final SecurityVulnerability securityVulnerability) {
    if (securityVulnerability == null) {
      return;
    }
    securityVulnerabilities.add(securityVulnerability);
  }

  public void setPolicyMaxThreatLevelsByCategory(final Map<String, Integer> policyMaxThreatLevelsByCategory) {
    this.policyMaxThreatLevelsByCategory = policyMaxThreatLevelsByCategory;
  }

  public Integer getLicenseThreatLevel() {
    return licenseThreatLevel;
  }

  public void setLicenseThreatLevel(final Integer licenseThreatLevel) {
    this.licenseThreatLevel = licenseThreatLevel;
  }

  public List<String> getLicenseThreatGroupNames() {
    return licenseThreatGroupNames;
  }

  public void setLicenseThreatGroupNames(final List<String> licenseThreatGroupNames) {
    this.licenseThreatGroupNames = licenseThreatGroupNames;
  }

  @Override
  public String getHash() {
    return hash;
  }

  public void setHash(final String hash) {
    this.hash = hash;
  }

  @Override
  public String getMatchState() {
    return matchState;
  }

  public void setMatchState(final String matchState) {
    this.matchState = matchState;
  }

  /**
   * Goes through the getter rather than the field, so an override of getDeclaredLicenses also
   * changes these ids.
   */
  @Override
  public Set<String> getDeclaredLicenseIds() {
    return toLicenseIds(getDeclaredLicenses());
  }

  @Override
  public Set<String> getObservedLicenseIds() {
    return toLicenseIds(getObservedLicenses());
  }

  /**
   * A null set yields null and an empty set yields an empty set. Order follows the input set, and
   * equal ids collapse. For example, two distinct License objects that both report id "MIT" give a
   * one-element result. A null element in the input would throw at getLicenseId.
   */
  private Set<String> toLicenseIds(final Set<License> licenses) {
    if (licenses == null) {
      return null;
    }
    final Set<String> licenseIds = new LinkedHashSet<>();
    for (final License license : licenses) {
      licenseIds.add(license.getLicenseId());
    }
    return licenseIds;
  }

  /**
   * Primitive boolean, so it reads false unless set; it is kept only for backwards compatibility.
   */
  public boolean isMajorRevisionStep() {
    return majorRevisionStep;
  }

  public void setMajorRevisionStep(final boolean majorRevisionStep) {
    this.majorRevisionStep = majorRevisionStep;
  }

  @Override
  public String getIdentificationSource() {
    return identificationSource;
  }

  public void setIdentificationSource(final String identificationSource) {
    this.identificationSource = identificationSource;
  }

  public String getIdentificationSourceComment() {
    return identificationSourceComment;
  }

  public void setIdentificationSourceComment(String identificationSourceComment) {
    this.identificationSourceComment = identificationSourceComment;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(final String website) {
    this.website = website;
  }

  @Override
  public ComponentIdentifier getComponentIdentifier() {
    return componentIdentifier;
  }

  /**
   * Replacing the identifier changes what the deprecated coordinate getters return from then on.
   */
  public void setComponentIdentifier(final ComponentIdentifier componentIdentifier) {
    this.componentIdentifier = componentIdentifier;
  }

  @Override
  public List<ComponentCategory> getComponentCategories() {
    return componentCategories;
  }

  public void setComponentCategories(final List<ComponentCategory> componentCategories) {
    this.componentCategories = componentCategories;
  }

  @Override
  public HygieneRating getHygieneRating() {
    return hygieneRating;
  }

  public void setHygieneRating(final HygieneRating hygieneRating) {
    this.hygieneRating = hygieneRating;
  }

  @Override
  public IntegrityRating getIntegrityRating() {
    return integrityRating;
  }

  public void setEndOfLife(final ComponentEndOfLifeStatus endOfLife) {
    this.endOfLife = endOfLife;
  }

  @Override
  public ComponentEndOfLifeStatus getEndOfLife() {
    return endOfLife;
  }

  public void setDerivedFromAiModel(final DerivedFromAiModel derivedFromAiModel) {
    this.derivedFromAiModel = derivedFromAiModel;
  }

  @Override
  public DerivedFromAiModel getDerivedFromAiModel() {
    return derivedFromAiModel;
  }

  public void setIntegrityRating(final IntegrityRating integrityRating) {
    this.integrityRating = integrityRating;
  }

  public Integer getBreakingChangesCount() {
    return breakingChangesCount;
  }

  public void setBreakingChangesCount(Integer breakingChangesCount) {
    this.breakingChangesCount = breakingChangesCount;
  }

  public AnalyzerFeatures getAnalyzerFeatures() {
	  return analyzerFeatures;
  }

  public void setAnalyzerFeatures(final AnalyzerFeatures analyzerFeatures) {
	  this.analyzerFeatures = analyzerFeatures;
  }

  public Boolean getVariantSelected() {
    return variantSelected;
  }

  public void setVariantSelected(final Boolean variantSelected) {
    this.variantSelected = variantSelected;
  }

  public Integer getViolatedPolicyCount() {
    return violatedPolicyCount;
  }

  public void setViolatedPolicyCount(final Integer violatedPolicyCount) {
    this.violatedPolicyCount = violatedPolicyCount;
  }

  public Float getHighestSecurityVulnerabilitySeverity() {
    return highestSecurityVulnerabilitySeverity;
  }

  public void setHighestSecurityVulnerabilitySeverity(final Float highestSecurityVulnerabilitySeverity) {
    this.highestSecurityVulnerabilitySeverity = highestSecurityVulnerabilitySeverity;
  }

  public Integer getSecurityVulnerabilityCount() {
    return securityVulnerabilityCount;
  }

  public void setSecurityVulnerabilityCount(final Integer securityVulnerabilityCount) {
    this.securityVulnerabilityCount = securityVulnerabilityCount;
  }

  /**
   * Null until set. Given the NON_EMPTY rule, this property is absent from JSON until a non-empty
   * set is stored.
   */
  @Override
  public Set<AiModelContentType> getAiModelContentTypes() {
    return aiModelContentTypes;
  }

  public void setAiModelContentTypes(final Set<AiModelContentType> aiModelContentTypes) {
    this.aiModelContentTypes = aiModelContentTypes;
  }

  public String getPackageUrl() {
    return packageUrl;
  }

  public void setPackageUrl(String packageUrl) {
    this.packageUrl = packageUrl;
  }
}
