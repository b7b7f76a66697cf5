package com.telralix.clm.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Marks a component derived from an AI model, carried by ComponentDetails.
 * Travels inside ComponentDetails as JSON: Jackson writes it as an empty object and skips fields it does
 * not know when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DerivedFromAiModel
{
}
