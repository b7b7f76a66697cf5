package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

/**
 * One way of finding the repository URL. The implementations here report a miss as an empty result
 * instead of throwing, and the environment and jGit strategies return discovered URLs sanitized.
 */
public interface RepositoryUrlFinder {

    /**
     * Attempts to get the repository URL using this strategy
     * @return The repository url with any authentication details stripped out. The url
     *  may be missing other details if an accurate guess cannot be determined.
     */
    Optional<String> tryGetRepositoryUrl();

    /**
     * Attempts to get the repository URL using this strategy, separating the sanitized
     * URL value with the source where it was derived.
     * @return Returns a {@link ScmMetadataResult} containing the sanitized repository URL and its source
     * if present.
     */
    ScmMetadataResult tryGetRepositoryUrlWithSource();

    /**
     * @return A short description of what steps will be run in this strategy.
     */
    String getDescription();
}
