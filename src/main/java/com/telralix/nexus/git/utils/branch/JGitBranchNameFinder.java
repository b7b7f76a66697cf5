/*
 * Reads the current branch from a git repository with JGit, opened through BaseJGitFinder from the
 * configured path, which is null when none is given. Any failure gives an empty result, so an
 * aggregate moves on to its next strategy. Results are tagged GIT_AUTO_DETECTED.
 */
package com.telralix.nexus.git.utils.branch;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.ScmMetadataResult;
import com.telralix.nexus.git.utils.common.BaseJGitFinder;

import java.util.Optional;

import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGitBranchNameFinder
    extends BaseJGitFinder
    implements BranchNameFinder
{

  private static final Logger log = LoggerFactory.getLogger(JGitBranchNameFinder.class);

  private final String repositoryPath;

  JGitBranchNameFinder() {
    this(null);
  }

  JGitBranchNameFinder(String repositoryPath) {
    super();

    this.repositoryPath = repositoryPath;
  }

  @Override
  public Optional<String> getBranchName() {
    // The repository is opened on every call and closed by try-with-resources.
    try (Repository repository = getJGitRepository(repositoryPath)) {
      // On a detached HEAD, JGit returns the commit id instead of a branch name. A null result
      // would make Optional.of throw, and the catch below turns that into an empty result.
      String branch = repository.getBranch();
      return Optional.of(branch);
    } catch (Exception e) {
      // Failures such as no repository at the path are logged only at debug level.
      log.debug("Failed to fetch branch name", e);
    }
    return Optional.empty();
  }

  @Override
  public ScmMetadataResult getBranchNameWithSource() {
    Optional<String> branch = getBranchName();
    if (branch.isPresent()) {
      return new ScmMetadataResult(branch.get(), MetadataSource.GIT_AUTO_DETECTED);
    }
    // A miss returns both fields null, matching what AggregateBranchNameFinder checks for.
    return new ScmMetadataResult(null, null);
  }

  @Override
  public String getDescription() {
    return "jGit";
  }
}
