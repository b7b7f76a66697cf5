/*
 * Tests CommitHashFinderBuilder with the same kinds of sources as the branch finder: environment
 * variables, a HEAD commit read by JGit, and a fixed fallback. tryGetCommitHashWithSource reports
 * which kind of source gave the value. The repository tests record the real HEAD hash from
 * GitRepos.commit and compare against it.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.clm.dto.model.ci.config.MetadataSource.ENVIRONMENT_VARIABLE;
import static com.telralix.clm.dto.model.ci.config.MetadataSource.FALLBACK_VALUE;
import static com.telralix.clm.dto.model.ci.config.MetadataSource.GIT_AUTO_DETECTED;
import static com.telralix.nexus.git.utils.GitRepos.commit;
import static com.telralix.nexus.git.utils.GitRepos.init;
import static com.telralix.nexus.git.utils.GitRepos.withGitDirEnvironment;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CommitHashFinderBuilderTest
{
  @TempDir
  Path tmp;

  @Test
  void environmentVariablesAndOverrides() {
    // The default variable is GIT_COMMIT, and its value is returned as given.
    CommitHashFinder byDefault = new CommitHashFinderBuilder().withEnvironmentVariableDefault()
        .withEnvironmentOverride(Map.of("GIT_COMMIT", "abc123")).build();
    assertEquals(new ScmMetadataResult("abc123", ENVIRONMENT_VARIABLE), byDefault.tryGetCommitHashWithSource());

    assertEquals(Optional.of(System.getenv("PATH")),
        new CommitHashFinderBuilder().withEnvironmentVariableNamed("PATH").build().tryGetCommitHash());
    // The override is given before the variable name and still applies, so the order of these
    // builder calls does not matter.
    CommitHashFinder overridden = new CommitHashFinderBuilder().withEnvironmentOverride(Map.of("PATH", "def456"))
        .withEnvironmentVariableNamed("PATH").build();
    assertEquals(Optional.of("def456"), overridden.tryGetCommitHash());
  }

  @Test
  void jGitAndFallback() throws Exception {
    File repo = init(tmp.resolve("repo").toFile());
    // The hash of the only commit, which JGit must report as HEAD.
    String head = commit(repo, "first", "a.txt", "a");
    String gitDir = new File(repo, ".git").getPath();
    // An initialized repository with no commits has no HEAD commit, so JGit detection gives
    // nothing there.
    String noCommits = new File(init(tmp.resolve("empty").toFile()), ".git").getPath();

    assertEquals(new ScmMetadataResult(head, GIT_AUTO_DETECTED),
        new CommitHashFinderBuilder().withGitRepoAtPath(gitDir).build().tryGetCommitHashWithSource());
    assertEquals(Optional.of(head), withGitDirEnvironment(new File(gitDir),
        () -> new CommitHashFinderBuilder().withGitRepo().build().tryGetCommitHash()));

    // The missing variable gives nothing and the repo gives HEAD, so the fallback is not used.
    CommitHashFinder firstHit = new CommitHashFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_COMMIT_VARIABLE")
        .withGitRepoAtPath(gitDir).withFallBack("fallback").build();
    assertEquals(new ScmMetadataResult(head, GIT_AUTO_DETECTED), firstHit.tryGetCommitHashWithSource());

    // The repo exists but has no commits, so the fallback value is returned with FALLBACK_VALUE.
    CommitHashFinder fallback = new CommitHashFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_COMMIT_VARIABLE")
        .withGitRepoAtPath(noCommits).withFallBack("fallback").build();
    assertEquals(Optional.of("fallback"), fallback.tryGetCommitHash());
    assertEquals(new ScmMetadataResult("fallback", FALLBACK_VALUE), fallback.tryGetCommitHashWithSource());

    // With no fallback, nothing matches, and both the value and the source are null.
    CommitHashFinder nothing = new CommitHashFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_COMMIT_VARIABLE")
        .withGitRepoAtPath(noCommits).build();
    assertEquals(new ScmMetadataResult(null, null), nothing.tryGetCommitHashWithSource());
  }
}
