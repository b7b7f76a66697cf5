/*
 * Chains commit-hash strategies and returns the first hash any of them yields, stopping there so
 * later strategies are not called. When every strategy comes up empty it falls back to a fixed
 * value, tagged FALLBACK_VALUE in the source-aware variant, or to nothing when no fallback was
 * given. The order of the strategy array is the order of the builder's with... calls.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateCommitHashFinder implements CommitHashFinder {

    /**
     * Queried front to back; an empty array goes straight to the fallback.
     */
    final CommitHashFinder[] strategies;
    final String fallback;
    final Logger log;

    AggregateCommitHashFinder(CommitHashFinder... strategies) {
        this(null, null, strategies);
    }

    AggregateCommitHashFinder(String fallback, CommitHashFinder... strategies) {
        this(fallback, null, strategies);
    }

    /**
     * Both shorter constructors end here; a null logger is replaced by the class logger, so log is
     * never null in the lookup methods.
     */
    AggregateCommitHashFinder(String fallback, Logger log, CommitHashFinder... strategies) {
        this.strategies = strategies;
        this.fallback = fallback;
        if (log == null) {
            this.log = LoggerFactory.getLogger(AggregateCommitHashFinder.class);
        } else {
            this.log = log;
        }
    }

    @Override
    public Optional<String> tryGetCommitHash() {
        for (CommitHashFinder strategy : strategies) {
            Optional<String> hash = strategy.tryGetCommitHash();
            if (hash.isPresent()) {
                log.info("Discovered commit hash '{}' via {}", hash.get(), strategy.getDescription());
                return hash;
            } else {
                log.debug("Unable to find commit hash via {}", strategy.getDescription());
            }
        }
        log.info("Could not discover git commit hash via automation");
        return Optional.ofNullable(fallback);
    }

    @Override
    public ScmMetadataResult tryGetCommitHashWithSource() {
        for (CommitHashFinder strategy : strategies) {
            ScmMetadataResult result = strategy.tryGetCommitHashWithSource();
            // Success is judged by a non-null value alone, and the result keeps the strategy's own
            // source, e.g. ENVIRONMENT_VARIABLE when GIT_COMMIT is set.
            if (result.value() != null) {
                log.info("Discovered commit hash '{}' via {}", result.value(), strategy.getDescription());
                return result;
            } else {
                log.debug("Unable to find commit hash via {}", strategy.getDescription());
            }
        }
        log.info("Could not discover git commit hash via automation");
        if (fallback != null) {
            return new ScmMetadataResult(fallback, MetadataSource.FALLBACK_VALUE);
        }
        return new ScmMetadataResult(null, null);
    }

    @Override
    public String getDescription() {
        return "aggregate";
    }
}
