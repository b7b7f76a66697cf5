package com.telralix.clm.dto.model.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Analyzer features of a component, carried by ComponentDetails.
 * Travels inside ComponentDetails as JSON: Jackson writes it as an empty object and skips fields it does
 * not know when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyzerFeatures
{
}
