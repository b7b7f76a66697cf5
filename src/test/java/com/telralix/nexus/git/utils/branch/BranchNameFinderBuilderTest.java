/*
 * Tests BranchNameFinderBuilder and its sources: environment variables, given by the default name
 * or by a chosen one and possibly overridden from a map; a branch detected by JGit from a repo
 * path or from GIT_DIR; and a fixed fallback. A later source is used only when the earlier ones
 * give nothing. getBranchNameWithSource also reports which kind of source gave the value, and a
 * null value and source when none did.
 */
package com.telralix.nexus.git.utils.branch;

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
import static com.telralix.nexus.git.utils.GitRepos.git;
import static com.telralix.nexus.git.utils.GitRepos.init;
import static com.telralix.nexus.git.utils.GitRepos.withGitDirEnvironment;
import static org.junit.jupiter.api.Assertions.assertEquals;

class BranchNameFinderBuilderTest
{
  @TempDir
  Path tmp;

  @Test
  void environmentVariablesAndOverrides() {
    // The default variable is GIT_BRANCH, read here from the override map. Its "origin/" prefix is
    // stripped, giving feature/x.
    BranchNameFinder byDefault = new BranchNameFinderBuilder().withEnvironmentVariableDefault()
        .withEnvironmentOverride(Map.of("GIT_BRANCH", "origin/feature/x")).build();
    assertEquals(new ScmMetadataResult("feature/x", ENVIRONMENT_VARIABLE), byDefault.getBranchNameWithSource());

    // A named variable is read from the real process environment unchanged.
    assertEquals(Optional.of(System.getenv("PATH")),
        new BranchNameFinderBuilder().withEnvironmentVariableNamed("PATH").build().getBranchName());
    // The override map wins over the real PATH. Here the value keeps its "origin/" prefix.
    BranchNameFinder overridden = new BranchNameFinderBuilder().withEnvironmentVariableNamed("PATH")
        .withEnvironmentOverride(Map.of("PATH", "origin/dev")).build();
    assertEquals(Optional.of("origin/dev"), overridden.getBranchName());
  }

  @Test
  void jGitAndFallback() throws Exception {
    File repo = init(tmp.resolve("repo").toFile());
    commit(repo, "first", "a.txt", "a");
    // Checking out develop makes the detected branch differ from main, the branch init starts on.
    git(repo, "checkout", "-q", "-b", "develop");
    // The finder is given the .git directory itself, not the working tree.
    String gitDir = new File(repo, ".git").getPath();
    String noRepo = tmp.resolve("none").toString();

    assertEquals(new ScmMetadataResult("develop", GIT_AUTO_DETECTED),
        new BranchNameFinderBuilder().withGitRepoAtPath(gitDir).build().getBranchNameWithSource());
    // Without a path, the repo is found through GIT_DIR, set only as JGit sees it.
    assertEquals(Optional.of("develop"), withGitDirEnvironment(new File(gitDir),
        () -> new BranchNameFinderBuilder().withGitRepo().build().getBranchName()));

    // The missing variable gives nothing, the repo gives develop, and the fallback is never used.
    BranchNameFinder firstHit = new BranchNameFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_BRANCH_VARIABLE")
        .withGitRepoAtPath(gitDir).withFallback("main").build();
    assertEquals(new ScmMetadataResult("develop", GIT_AUTO_DETECTED), firstHit.getBranchNameWithSource());

    // No repo exists at noRepo, so the fallback supplies main.
    BranchNameFinder fallback = new BranchNameFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_BRANCH_VARIABLE")
        .withGitRepoAtPath(noRepo).withFallback("main").build();
    assertEquals(Optional.of("main"), fallback.getBranchName());
    assertEquals(new ScmMetadataResult("main", FALLBACK_VALUE), fallback.getBranchNameWithSource());

    // With no fallback, the finder returns an empty Optional, and the result holds a null value
    // and a null source.
    BranchNameFinder nothing = new BranchNameFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_BRANCH_VARIABLE")
        .withGitRepoAtPath(noRepo).build();
    assertEquals(Optional.empty(), nothing.getBranchName());
    assertEquals(new ScmMetadataResult(null, null), nothing.getBranchNameWithSource());
  }
}
