package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

/**
 * One way of finding the current commit hash. The implementations here report a miss as an empty
 * result rather than throwing.
 */
public interface CommitHashFinder {

    /**
     * Attempts to get the commit hash using this strategy
     * @return The commit hash if one is present.
     */
    Optional<String> tryGetCommitHash();

    /**
     * Attempts to get the commit hash using this strategy, separating the hash value with
     * the source where it was derived.
     * @return Returns a {@link ScmMetadataResult} containing the commit hash and its source
     * if present.
     */
    ScmMetadataResult tryGetCommitHashWithSource();

    /**
     * @return A short description of what steps will be run in this strategy.
     */
    String getDescription();
}
