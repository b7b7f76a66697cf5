package com.telralix.nexus.git.utils.repository;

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
import static com.telralix.nexus.git.utils.GitRepos.git;
import static com.telralix.nexus.git.utils.GitRepos.init;
import static com.telralix.nexus.git.utils.GitRepos.withGitDirEnvironment;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RepositoryUrlFinderBuilderTest
{
  @TempDir
  Path tmp;

  @Test
  void environmentVariablesAndOverridesAreSanitized() {
    RepositoryUrlFinder byDefault = new RepositoryUrlFinderBuilder().withEnvironmentVariableDefault()
        .withEnvironmentOverride(Map.of("GIT_URL", "https://user:secret@example.com/org/app.git")).build();
    assertEquals(new ScmMetadataResult("https://example.com/org/app.git", ENVIRONMENT_VARIABLE),
        byDefault.tryGetRepositoryUrlWithSource());

    RepositoryUrlFinder named = new RepositoryUrlFinderBuilder().withEnvironmentVariableNamed("PATH")
        .withEnvironmentOverride(Map.of("PATH", "git@example.com:org/app.git")).build();
    assertEquals(Optional.of("git@example.com:org/app.git"), named.tryGetRepositoryUrl());

    // a blank value counts as unset
    RepositoryUrlFinder blank = new RepositoryUrlFinderBuilder().withEnvironmentVariableNamed("PATH")
        .withEnvironmentOverride(Map.of("PATH", " ")).build();
    assertEquals(Optional.empty(), blank.tryGetRepositoryUrl());
  }

  @Test
  void jGitAndFallback() throws Exception {
    File repo = init(tmp.resolve("repo").toFile());
    git(repo, "remote", "add", "origin", "http://bot@example.com/org/app.git");
    String gitDir = new File(repo, ".git").getPath();
    String noOrigin = new File(init(tmp.resolve("plain").toFile()), ".git").getPath();

    assertEquals(new ScmMetadataResult("http://example.com/org/app.git", GIT_AUTO_DETECTED),
        new RepositoryUrlFinderBuilder().withGitRepoAtPath(gitDir).build().tryGetRepositoryUrlWithSource());
    assertEquals(Optional.of("http://example.com/org/app.git"), withGitDirEnvironment(new File(gitDir),
        () -> new RepositoryUrlFinderBuilder().withGitRepo().build().tryGetRepositoryUrl()));

    RepositoryUrlFinder firstHit = new RepositoryUrlFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_URL_VARIABLE")
        .withGitRepoAtPath(gitDir).withFallBack("https://fallback.example.com/x.git").build();
    assertEquals(Optional.of("http://example.com/org/app.git"), firstHit.tryGetRepositoryUrl());

    RepositoryUrlFinder fallback = new RepositoryUrlFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_URL_VARIABLE")
        .withGitRepoAtPath(noOrigin).withFallBack("https://fallback.example.com/x.git").build();
    assertEquals(new ScmMetadataResult("https://fallback.example.com/x.git", FALLBACK_VALUE),
        fallback.tryGetRepositoryUrlWithSource());

    RepositoryUrlFinder nothing = new RepositoryUrlFinderBuilder().withEnvironmentVariableNamed("NO_SUCH_URL_VARIABLE")
        .withGitRepoAtPath(noOrigin).build();
    assertEquals(Optional.empty(), nothing.tryGetRepositoryUrl());
    assertEquals(new ScmMetadataResult(null, null), nothing.tryGetRepositoryUrlWithSource());
  }

  @Test
  void sanitizeUrlDropsCredentialsOfHttpUrlsOnly() {
    assertEquals("https://example.com/a.git", RepositoryUrlFinderUtils.sanitizeUrl("https://u:p@ss@example.com/a.git"));
    assertEquals("HTTP://example.com:8080/a?x=1@2", RepositoryUrlFinderUtils.sanitizeUrl("HTTP://tok@example.com:8080/a?x=1@2"));
    assertEquals("https://example.com", RepositoryUrlFinderUtils.sanitizeUrl("https://user@example.com"));
    assertEquals("https://example.com/a.git", RepositoryUrlFinderUtils.sanitizeUrl("https://example.com/a.git"));
    assertEquals("ssh://git@example.com/a.git", RepositoryUrlFinderUtils.sanitizeUrl("ssh://git@example.com/a.git"));
    assertEquals("git@example.com:org/a.git", RepositoryUrlFinderUtils.sanitizeUrl("git@example.com:org/a.git"));
    assertEquals("file:///tmp/a.git", RepositoryUrlFinderUtils.sanitizeUrl("file:///tmp/a.git"));
  }
}
