package com.telralix.nexus.git.utils;

import com.telralix.clm.dto.model.ci.config.MetadataSource;

/**
 * A discovered value together with where it came from. Both are null when nothing was found.
 */
public record ScmMetadataResult(String value, MetadataSource source)
{
}
