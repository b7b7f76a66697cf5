/*
 * Resolves the commit that HEAD points at in a local Git repository through JGit and returns its
 * hex object name, tagged GIT_AUTO_DETECTED when the source is asked for. Any failure to open or
 * read the repository becomes an empty result rather than an exception.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.ScmMetadataResult;
import com.telralix.nexus.git.utils.common.BaseJGitFinder;

import java.util.Optional;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGitCommitHashFinder extends BaseJGitFinder implements CommitHashFinder {

    private static final Logger log = LoggerFactory.getLogger(JGitCommitHashFinder.class);

    private final String repositoryPath;

    JGitCommitHashFinder() {
        this(null);
    }

    JGitCommitHashFinder(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    @Override
    public Optional<String> tryGetCommitHash() {
        // The repository is closed when the block exits; a null path lets BaseJGitFinder search
        // from the environment and working directory.
        try (Repository repository = getJGitRepository(repositoryPath)) {
            Ref ref = repository.findRef(Constants.HEAD);
            // HEAD may be missing, or may point at a branch with no commits yet; both count as no
            // hash.
            if(ref == null || ref.getObjectId() == null) {
                return Optional.empty();
            }
            return Optional.of(ref.getObjectId().getName());
        } catch (Exception e) {
            log.debug("Failed to get the commit hash due to:", e);
            return Optional.empty();
        }
    }

    @Override
    public ScmMetadataResult tryGetCommitHashWithSource() {
        Optional<String> hash = tryGetCommitHash();
        if (hash.isPresent()) {
            return new ScmMetadataResult(hash.get(), MetadataSource.GIT_AUTO_DETECTED);
        }
        return new ScmMetadataResult(null, null);
    }

    @Override
    public String getDescription() {
        return "jGit";
    }
}
