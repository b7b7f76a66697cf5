/*
 * Plain enum of three constants, with no fields or behaviour of its own.
 */
package com.telralix.clm.dto.model.ci.config;

/**
 * Where a piece of SCM metadata (branch name, commit hash, repository URL) was taken from.
 */
public enum MetadataSource
{
  ENVIRONMENT_VARIABLE,
  GIT_AUTO_DETECTED,
  FALLBACK_VALUE
}
