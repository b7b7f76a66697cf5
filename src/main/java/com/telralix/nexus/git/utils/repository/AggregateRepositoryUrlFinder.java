/*
 * Tries repository-URL strategies in order and returns the first URL found without calling the
 * rest. If none succeeds it returns the fallback, marked FALLBACK_VALUE in the source-aware form,
 * or an empty result when no fallback exists.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateRepositoryUrlFinder implements RepositoryUrlFinder {

    /**
     * Order decides priority: with an environment strategy ahead of jGit, a set GIT_URL wins even
     * if the checkout has an origin remote.
     */
    final RepositoryUrlFinder[] strategies;
    final String fallback;
    final Logger log;

    AggregateRepositoryUrlFinder(RepositoryUrlFinder... strategies) {
        this(null, null, strategies);
    }

    AggregateRepositoryUrlFinder(String fallback, RepositoryUrlFinder... strategies) {
        this(fallback, null, strategies);
    }

    // package private
    AggregateRepositoryUrlFinder(String fallback, Logger log, RepositoryUrlFinder... strategies) {
        this.strategies = strategies;
        this.fallback = fallback;
        if (log == null) {
            this.log = LoggerFactory.getLogger(AggregateRepositoryUrlFinder.class);
        } else {
            this.log = log;
        }
    }

    @Override
    public Optional<String> tryGetRepositoryUrl() {
        for (RepositoryUrlFinder strategy : strategies) {
            Optional<String> repoUrl = strategy.tryGetRepositoryUrl();
            if (repoUrl.isPresent()) {
                log.info("Discovered repository url '{}' via {}", repoUrl.get(), strategy.getDescription());
                return repoUrl;
            } else {
                log.debug("Unable to find repository URL via {}", strategy.getDescription());
            }
        }
        log.info("Could not discover git repository url via automation");
        // A null fallback gives Optional.empty; a non-null one is returned as is, without the
        // sanitizeUrl step that the environment and jGit strategies apply.
        return Optional.ofNullable(fallback);
    }

    @Override
    public ScmMetadataResult tryGetRepositoryUrlWithSource() {
        for (RepositoryUrlFinder strategy : strategies) {
            ScmMetadataResult result = strategy.tryGetRepositoryUrlWithSource();
            // Only a null value counts as a miss, so the returned result keeps the strategy's own
            // source.
            if (result.value() != null) {
                log.info("Discovered repository url '{}' via {}", result.value(), strategy.getDescription());
                return result;
            } else {
                log.debug("Unable to find repository URL via {}", strategy.getDescription());
            }
        }
        log.info("Could not discover git repository url via automation");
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
