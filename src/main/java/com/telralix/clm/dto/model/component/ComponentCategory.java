package com.telralix.clm.dto.model.component;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A category a component belongs to, carried by ComponentDetails.
 * Travels inside ComponentDetails as JSON: Jackson writes it as an empty object and skips fields it does
 * not know when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentCategory
{
}
