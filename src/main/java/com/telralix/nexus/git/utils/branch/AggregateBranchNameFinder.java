/*
 * Asks a list of BranchNameFinder strategies in order and returns the first branch name found, or
 * else an optional fallback. Both lookup methods walk the same array, logging each miss at debug
 * and the hit at info. The strategies are queried again on every call; nothing is cached.
 */
package com.telralix.nexus.git.utils.branch;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateBranchNameFinder
    implements BranchNameFinder
{
  /**
   * Array order is priority order: the earliest strategy that finds a name wins.
   */
  final BranchNameFinder[] strategies;

  final String fallback;

  final Logger log;

  AggregateBranchNameFinder(final BranchNameFinder... strategies) {
    this(null, null, strategies);
  }

  AggregateBranchNameFinder(final String fallback, final BranchNameFinder... strategies) {
    this(fallback, null, strategies);
  }

  /**
   * A null logger falls back to this class's logger, which matters because the builder may pass a
   * logger it was never given.
   */
  AggregateBranchNameFinder(final String fallback, final Logger log, final BranchNameFinder... strategies) {
    this.strategies = strategies;
    this.fallback = fallback;
    if (log == null) {
      this.log = LoggerFactory.getLogger(AggregateBranchNameFinder.class);
    }
    else {
      this.log = log;
    }
  }

  @Override
  public Optional<String> getBranchName() {

    for (BranchNameFinder strategy : this.strategies) {
      Optional<String> branch = strategy.getBranchName();
      if (branch.isPresent()) {
        log.info("Discovered branch name '{}' via {}", branch.get(), strategy.getDescription());
        return branch;
      }
      log.debug("Unable to find branch name via {}", strategy.getDescription());
    }

    log.info("Could not discover git branch name via automation");

    // With no fallback the result is an empty Optional.
    return Optional.ofNullable(fallback);
  }

  @Override
  public ScmMetadataResult getBranchNameWithSource() {
    for (BranchNameFinder strategy : this.strategies) {
      ScmMetadataResult result = strategy.getBranchNameWithSource();
      // A hit is judged only by a non-null value, whatever the source.
      if (result.value() != null) {
        log.info("Discovered branch name '{}' via {}", result.value(), strategy.getDescription());
        return result;
      }
      log.debug("Unable to find branch name via {}", strategy.getDescription());
    }
    log.info("Could not discover git branch name via automation");

    if(fallback != null){
      // The fallback is tagged FALLBACK_VALUE. With no fallback, both fields are null, the same
      // shape each single finder returns on a miss.
      return new ScmMetadataResult(fallback, MetadataSource.FALLBACK_VALUE);
    }

    return new ScmMetadataResult(null, null);
  }

  @Override
  public String getDescription() {
    return "aggregate";
  }
}
