/*
 * Finds the current branch name as an Optional, or tagged with its source, and describes itself
 * for logs.
 */
package com.telralix.nexus.git.utils.branch;

import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

public interface BranchNameFinder
{
  Optional<String> getBranchName();

  ScmMetadataResult getBranchNameWithSource();

  String getDescription();
}
