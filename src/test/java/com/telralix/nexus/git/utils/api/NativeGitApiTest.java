package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telralix.nexus.git.utils.GitRepos.commit;
import static com.telralix.nexus.git.utils.GitRepos.git;
import static com.telralix.nexus.git.utils.GitRepos.init;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * NativeGitApi against a bare repository on this machine (file:// URL).
 */
class NativeGitApiTest
{
  @TempDir
  Path tmp;

  /**
   * Working repository in which tests make new commits and push them to origin.
   */
  File seed;

  String url;

  /**
   * Last commit shared by main and feature, so it is their merge base.
   */
  String base;

  String mainHead;

  String featureHead;

  NativeGitApi api;

  @BeforeEach
  void setUp() throws Exception {
    seed = init(tmp.resolve("seed").toFile());
    // The files differ in kind (manifest, jar, source, readme), so the clone test can see which
    // paths get checked out.
    base = commit(seed, "base", "package.json", "{}", "lib/a.jar", "jar", "src/App.java", "class App {}", "README.md", "r");
    git(seed, "checkout", "-q", "-b", "feature");
    featureHead = commit(seed, "feature", "yarn.lock", "# yarn");
    git(seed, "checkout", "-q", "main");
    mainHead = commit(seed, "main", "package.json", "{\"name\":\"a\"}");
    File origin = tmp.resolve("origin.git").toFile();
    // The bare clone takes main and feature from the seed and becomes the remote the API talks to.
    git(tmp.toFile(), "clone", "-q", "--bare", seed.getPath(), origin.getPath());
    git(seed, "remote", "add", "origin", origin.getPath());
    url = "file://" + origin.getAbsolutePath();
    // Each test gets a fresh API, with its temp directory inside tmp.
    api = new NativeGitApi(url, "token", null);
    api.setTempDirectory(tmp.resolve("work").toFile());
  }

  File emptyDir(String name) throws Exception {
    return Files.createDirectories(tmp.resolve(name)).toFile();
  }

  @Test
  void cloneIsSparseThenPullsWithAndWithoutCommitHash() throws Exception {
    // The first call clones and returns the head of main.
    File target = emptyDir("clone");
    assertEquals(mainHead, api.cloneOrPullRepository(target, "main"));
    assertTrue(new File(target, "package.json").isFile());
    // Only the manifest and the jar are checked out; source files and the README stay out of the
    // working tree.
    assertTrue(new File(target, "lib/a.jar").isFile());
    assertFalse(new File(target, "src/App.java").exists());
    assertFalse(new File(target, "README.md").exists());

    String newHead = commit(seed, "next", "package.json", "{\"name\":\"b\"}");
    git(seed, "push", "-q", "origin", "main");
    // A local uncommitted edit must not survive the pull. The file ends up with the content pushed
    // from the seed.
    Files.writeString(target.toPath().resolve("package.json"), "local change");
    assertEquals(newHead, api.cloneOrPullRepository(target, "main"));
    assertEquals("{\"name\":\"b\"}", Files.readString(target.toPath().resolve("package.json")));

    // Given a commit hash, an existing clone is moved back to that older commit, and HEAD points
    // at it.
    assertEquals(base, api.cloneOrPullRepository(target, "main", base));
    assertEquals(base, git(target, "rev-parse", "HEAD"));

    // A fresh clone can also be pinned to a hash.
    File pinned = emptyDir("pinned");
    assertEquals(mainHead, api.cloneOrPullRepository(pinned, "main", mainHead));
    assertEquals(mainHead, git(pinned, "rev-parse", "HEAD"));
  }

  @Test
  void branchCommitPushAndRemoteHeads() throws Exception {
    File target = emptyDir("clone");
    api.cloneOrPullRepository(target, "main");
    // branch returns the commit the new branch starts from. Creating the same branch again fails,
    // and so does committing with nothing changed.
    assertEquals(mainHead, api.branch(target, "topic"));
    assertThrows(GitException.class, () -> api.branch(target, "topic"));
    assertThrows(GitException.class, () -> api.commit(target, "Dev", "dev@example.com", "nothing"));

    Files.writeString(target.toPath().resolve("package.json"), "{\"name\":\"topic\"}");
    String committed = api.commit(target, "Dev", "dev@example.com", "topic change");
    assertNotEquals(mainHead, committed);
    // The committer name and email come from the arguments given to commit.
    assertEquals("Dev dev@example.com", git(target, "log", "-1", "--format=%cn %ce"));
    assertEquals(committed, api.push(target));

    // The map is read from the remote URL, and it includes topic because the push reached origin.
    assertEquals(Map.of("main", mainHead, "feature", featureHead, "topic", committed),
        api.getHeadCommitsForAllBranches(url));
  }

  @Test
  void commonAncestorOfTwoRemoteBranches() throws Exception {
    File target = emptyDir("clone");
    api.cloneOrPullRepository(target, "main");
    // main and feature split after base, so base is their common ancestor.
    assertEquals(base, api.getCommonAncestorCommit(target, "main", "feature"));

    // A branch with its own history: git merge-base exits 1 with no output.
    git(seed, "checkout", "-q", "--orphan", "orphan");
    commit(seed, "orphan", "other.txt", "o");
    git(seed, "push", "-q", "origin", "orphan");
    // Histories that share nothing give null rather than an exception.
    assertNull(api.getCommonAncestorCommit(target, "main", "orphan"));
  }

  @Test
  void failingCommandEndsInGitExceptionWithTheTokenRedacted() throws Exception {
    // A repository that does not exist makes git fail; the token is distinctive so that a leak can
    // be found in the text.
    NativeGitApi missing = new NativeGitApi(url + "-missing", "s3cr3t-token", null);
    missing.setTempDirectory(tmp.resolve("work").toFile());
    GitException e = assertThrows(GitException.class, () -> missing.cloneOrPullRepository(emptyDir("clone"), "main"));
    // The cause shows the command environment, where the token sits under GIT_TOKEN, printed as
    // <redacted>. Neither message may contain the real value.
    String cause = e.getCause().getMessage();
    assertTrue(cause.contains("GIT_TOKEN=<redacted>"), cause);
    assertFalse((e.getMessage() + cause).contains("s3cr3t-token"), cause);
  }

  @Test
  void argumentsAreCheckedBeforeGitRuns() throws Exception {
    File target = emptyDir("clone");
    // A 12-character prefix of a real commit is rejected with this exact message.
    IllegalArgumentException badHash = assertThrows(IllegalArgumentException.class,
        () -> api.cloneOrPullRepository(target, "main", base.substring(0, 12)));
    assertEquals("Invalid commit hash provided", badHash.getMessage());
    // Bad branch names, a missing target directory and a non-repository for branch all fail.
    // Afterwards target is still empty, so none of these calls cloned into it.
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(target, "bad..branch"));
    assertThrows(IllegalArgumentException.class, () -> api.cloneOrPullRepository(new File(target, "missing"), "main"));
    assertThrows(GitException.class, () -> api.branch(target, "topic"));
    assertEquals(0, target.list().length);

    Files.writeString(target.toPath().resolve("x"), "x");
    // A non-empty directory that is not a repository cannot be cloned into.
    assertThrows(IllegalStateException.class, () -> api.cloneOrPullRepository(target, "main"));
    // An empty token is rejected when the object is built.
    assertThrows(IllegalArgumentException.class, () -> new NativeGitApi(url, "", null));
    // A fourth argument naming a plain file without the execute bit is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> new NativeGitApi(url, "token", null, target.toPath().resolve("x").toString()));
  }
}
