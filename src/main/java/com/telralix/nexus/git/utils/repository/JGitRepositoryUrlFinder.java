/*
 * Reads the URL of the origin remote from a local Git repository's configuration through JGit,
 * sanitizes it, and tags it GIT_AUTO_DETECTED when the source is requested. Failures to open or
 * read the repository are logged at debug and reported as no URL.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.ScmMetadataResult;
import com.telralix.nexus.git.utils.common.BaseJGitFinder;

import java.util.Optional;

import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class JGitRepositoryUrlFinder extends BaseJGitFinder implements RepositoryUrlFinder {

    private static final Logger log = LoggerFactory.getLogger(JGitRepositoryUrlFinder.class);

    private final String repositoryPath;

    JGitRepositoryUrlFinder() {
        this(null);
    }

    JGitRepositoryUrlFinder(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    @Override
    public Optional<String> tryGetRepositoryUrl() {
        // Closed on exit; a null path lets BaseJGitFinder locate the repository from the
        // environment and current directory.
        try (Repository repository = getJGitRepository(repositoryPath)) {
            // Only remote.origin.url is consulted; a repository whose remote has another name
            // yields nothing here.
            String remoteUrl = repository.getConfig().getString("remote", "origin", "url");

            // A missing origin entry is logged at warn, while exceptions below go to debug only.
            if (StringUtils.isBlank(remoteUrl)) {
                log.warn("Unable to ascertain remote url from repository at: {}", repository.getDirectory());
                return Optional.empty();
            }

            return Optional.of(RepositoryUrlFinderUtils.sanitizeUrl(remoteUrl));
        } catch (Exception e) {
            log.debug("Failed to get the repository URL due to:", e);
            return Optional.empty();
        }
    }

    @Override
    public ScmMetadataResult tryGetRepositoryUrlWithSource() {
        Optional<String> url = tryGetRepositoryUrl();
        if (url.isPresent()) {
            return new ScmMetadataResult(url.get(), MetadataSource.GIT_AUTO_DETECTED);
        }
        return new ScmMetadataResult(null, null);
    }

    @Override
    public String getDescription() {
        return "jGit";
    }
}
