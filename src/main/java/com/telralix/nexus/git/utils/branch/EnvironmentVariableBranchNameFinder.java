/*
 * Reads the branch name from an environment variable through the shared Environment. By default it
 * reads GIT_BRANCH and removes its first slash-separated prefix; when a variable name is given,
 * that variable's value is used unchanged. Results are tagged ENVIRONMENT_VARIABLE.
 */
package com.telralix.nexus.git.utils.branch;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.Environment;
import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableBranchNameFinder
    implements BranchNameFinder
{

  private final Environment environment;

  static final String DEFAULT_ENV_VARIABLE = "GIT_BRANCH";

  private final String overwriteEnvironmentVariable;

  EnvironmentVariableBranchNameFinder(final Environment environment) {
    this(environment, null);
  }

  EnvironmentVariableBranchNameFinder(final Environment environment, final String environmentVariableName) {
    this.environment = environment;
    overwriteEnvironmentVariable = environmentVariableName;
  }

  @Override
  public Optional<String> getBranchName() {
    // A null or blank variable name is treated as unset and selects GIT_BRANCH.
    if (StringUtils.isBlank(overwriteEnvironmentVariable)) {
      Optional<String> branchName = Optional.ofNullable(environment.getVariable(DEFAULT_ENV_VARIABLE));
      return branchName.map(EnvironmentVariableBranchNameFinder::stripPrefix);
    }

    // Values from a custom variable keep any prefix.
    return Optional.ofNullable(environment.getVariable(overwriteEnvironmentVariable));
  }

  @Override
  public ScmMetadataResult getBranchNameWithSource() {
    Optional<String> branch = getBranchName();
    if (branch.isPresent()) {
      return new ScmMetadataResult(branch.get(), MetadataSource.ENVIRONMENT_VARIABLE);
    }
    // A miss returns both fields null, the shape AggregateBranchNameFinder treats as not found.
    return new ScmMetadataResult(null, null);
  }

  @Override
  public String getDescription() {
    return "environment variable "
        + (StringUtils
        .isBlank(overwriteEnvironmentVariable) ? DEFAULT_ENV_VARIABLE : overwriteEnvironmentVariable);
  }

  // drops everything up to the first slash, e.g. a remote name
  private static String stripPrefix(String branchName) {
    // The lazy match stops at the first slash: origin/feature/x gives feature/x, and main, having
    // no slash, is unchanged.
    return branchName.replaceFirst("^.*?/", "");
  }
}
