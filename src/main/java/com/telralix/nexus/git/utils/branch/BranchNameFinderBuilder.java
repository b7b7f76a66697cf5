/*
 * Collects branch-name strategies in the order the `with` methods are called and builds one finder
 * from them. All environment-variable finders share one Environment, so overrides from
 * withEnvironmentOverride apply to every such finder, including ones added earlier. For example,
 * withGitRepo().withFallback("main") builds an aggregate of one JGit finder with fallback main.
 */
package com.telralix.nexus.git.utils.branch;

import com.telralix.nexus.git.utils.Environment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.apache.commons.lang3.StringUtils;

public class BranchNameFinderBuilder
{
  final Environment environment;

  /**
   * Call order becomes query order in the aggregate.
   */
  final List<BranchNameFinder> finders;

  String fallback;

  Logger logger;

  public BranchNameFinderBuilder() {
    this.environment = new Environment();
    this.finders = new LinkedList<>();
  }

  public BranchNameFinderBuilder withEnvironmentVariableDefault() {
    finders.add(new EnvironmentVariableBranchNameFinder(environment));
    return this;
  }

  public BranchNameFinderBuilder withEnvironmentVariableNamed(String variableName) {
    finders.add(new EnvironmentVariableBranchNameFinder(environment, variableName));
    return this;
  }

  public BranchNameFinderBuilder withGitRepo() {
    finders.add(new JGitBranchNameFinder());
    return this;
  }

  public BranchNameFinderBuilder withGitRepoAtPath(String path) {
    finders.add(new JGitBranchNameFinder(path));
    return this;
  }

  public BranchNameFinderBuilder withFallback(String fallbackBranchName) {
    fallback = fallbackBranchName;
    return this;
  }

  public BranchNameFinder build() {
    // A single finder with no fallback, where a blank fallback counts as none, is returned
    // directly, without the aggregate's wrapping and logging.
    if(StringUtils.isBlank(fallback) && this.finders.size() == 1){
      return finders.get(0);
    }
    // With no finders, the aggregate can only return the fallback, or nothing.
    return new AggregateBranchNameFinder(fallback, logger, finders.toArray(new BranchNameFinder[0]));
  }

  public BranchNameFinderBuilder withEnvironmentOverride(Map<String, String> environmentOverride) {
    environment.addEnvironmentOverrides(environmentOverride);
    return this;
  }

  public BranchNameFinderBuilder withLogger(Logger logger) {
    this.logger = logger;
    return this;
  }
}
