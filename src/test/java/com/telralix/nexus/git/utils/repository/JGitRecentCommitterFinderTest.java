/*
 * Builds a repository whose commits and tags carry chosen identities and dates, set through GIT_*
 * variables passed to git, and checks which emails tryGetRecentCommitters reports. "recent" is an
 * hour ago and "old" is in 2001. Across all refs, only identities with a recent date appear:
 * committers, authors and annotated-tag taggers.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.api.GitException;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.git.utils.GitRepos.commit;
import static com.telralix.nexus.git.utils.GitRepos.git;
import static com.telralix.nexus.git.utils.GitRepos.init;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JGitRecentCommitterFinderTest
{
  @TempDir
  Path tmp;

  /**
   * Builds the name, email and date variables for one role, using the email as the name too.
   */
  static Map<String, String> ident(String role, String email, String date) {
    return Map.of("GIT_" + role + "_NAME", email, "GIT_" + role + "_EMAIL", email, "GIT_" + role + "_DATE", date);
  }

  @Test
  void recentCommittersAuthorsAndTaggersAcrossAllRefs() throws Exception {
    File repo = init(tmp.resolve("repo").toFile());
    String old = "2001-01-01T00:00:00Z";
    String recent = Instant.now().minusSeconds(3600).toString();
    commit(repo, "first", "a.txt", "a");
    git(repo, ident("AUTHOR", "old@example.com", old), "commit", "-q", "--amend", "--reset-author", "--no-edit");
    Map<String, String> oldCommitter = ident("COMMITTER", "old@example.com", old);
    git(repo, oldCommitter, "commit", "-q", "--amend", "--no-edit");

    Map<String, String> rebased = new HashMap<>(ident("AUTHOR", "rebased@example.com", old));
    rebased.putAll(ident("COMMITTER", "committer@example.com", recent));
    git(repo, rebased, "commit", "-q", "--allow-empty", "-m", "rebased");

    // dev is both author and committer of one commit, on a branch that HEAD does not reach. It
    // must be found and listed with a single Instant.
    Map<String, String> both = new HashMap<>(ident("AUTHOR", "dev@example.com", recent));
    both.putAll(ident("COMMITTER", "dev@example.com", recent));
    git(repo, "checkout", "-q", "-b", "side");
    git(repo, both, "commit", "-q", "--allow-empty", "-m", "side");
    git(repo, "checkout", "-q", "main");

    // git takes the tagger of an annotated tag from the GIT_COMMITTER_* variables. The recent tag
    // counts; the old one does not.
    git(repo, ident("COMMITTER", "tagger@example.com", recent), "tag", "-a", "v1", "-m", "release");
    git(repo, ident("COMMITTER", "oldtagger@example.com", old), "tag", "-a", "v0", "-m", "old release");
    // A lightweight tag has no tagger, so it adds no identity.
    git(repo, "tag", "light");

    Map<String, Collection<Instant>> committers =
        new JGitRecentCommitterFinder(new File(repo, ".git").getPath(), 30).tryGetRecentCommitters();
    assertEquals(Set.of("committer@example.com", "dev@example.com", "tagger@example.com"), committers.keySet());
    assertEquals(1, committers.get("dev@example.com").size());

    // A path with no repository fails with GitException.
    assertThrows(GitException.class,
        () -> new JGitRecentCommitterFinder(tmp.resolve("none").toString(), 30).tryGetRecentCommitters());
  }
}
