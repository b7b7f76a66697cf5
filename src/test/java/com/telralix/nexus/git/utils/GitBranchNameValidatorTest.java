/*
 * Checks that GitBranchNameValidator accepts exactly the branch names that the installed git
 * accepts, by running "git check-ref-format --branch" on each name. The test therefore needs git
 * on the PATH.
 */
package com.telralix.nexus.git.utils;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

class GitBranchNameValidatorTest
{
  @Test
  void acceptsWhatGitAcceptsAsBranchName() throws Exception {
    // null and empty input must pass without an exception; git is not asked about these two.
    assertDoesNotThrow(() -> GitBranchNameValidator.validate(null));
    assertDoesNotThrow(() -> GitBranchNameValidator.validate(""));
    List<String> names = List.of("main", "feature/x-1", "release/1.0", "a/x.lock.y", "a@b", "@", "ü",
        "-x", "HEAD", "a..b", ".hidden", "a/.b", "x.lock", "a b", "a\tb", "a~1", "a^", "a:b", "a?", "a*", "a[", "a\\b",
        "a//b", "/a", "a/", "a.", "a@{1}", "@{-1}");
    for (String name : names) {
      // Run from the temp directory so that the git check does not depend on the project checkout.
      Process check = new ProcessBuilder("git", "check-ref-format", "--branch", name)
          .directory(new File(System.getProperty("java.io.tmpdir"))).redirectErrorStream(true).start();
      // Reading the merged output before waitFor empties the pipe, so a full buffer cannot stall
      // git.
      check.getInputStream().readAllBytes();
      boolean gitAccepts = check.waitFor() == 0;
      boolean accepted = true;
      try {
        GitBranchNameValidator.validate(name);
      }
      catch (IllegalArgumentException e) {
        accepted = false;
      }
      // The name is the failure message, so a mismatch shows which name differed.
      assertEquals(gitAccepts, accepted, name);
    }
  }
}
