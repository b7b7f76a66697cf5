/*
 * Jackson bean with a single licenseId property, filled through its setter on reading, while any
 * other field of the JSON object is dropped.
 */
package com.telralix.clm.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A license of a component, carried by ComponentDetails as JSON. Only the license id is read there.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class License
{
  private String licenseId;

  public String getLicenseId() {
    return licenseId;
  }

  public void setLicenseId(final String licenseId) {
    this.licenseId = licenseId;
  }
}
