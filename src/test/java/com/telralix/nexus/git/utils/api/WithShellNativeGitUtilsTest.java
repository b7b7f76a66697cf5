/*
 * Tests the helpers that find and check a native git: whether it is available, whether a given
 * path is an executable file, and which features the "git version" output allows. Shell scripts
 * stand in for git, so the test needs a POSIX shell, file permissions and git on the PATH.
 */
package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WithShellNativeGitUtilsTest
{
  @TempDir
  Path tmp;

  @Test
  void nativeGitIsAvailableFromThePathOrAnExecutable() throws Exception {
    NativeGitUtils utils = new NativeGitUtilsProvider().get();
    assertTrue(utils.isNativeGitAvailable(30, null));
    // The shell resolves git on the PATH to a full path, and passing that path must work as well.
    String gitPath = new ProcessBuilder("sh", "-c", "command -v git").start().inputReader().readLine();
    assertTrue(utils.isNativeGitAvailable(30, gitPath));

    // A file named git without the execute bit does not count.
    Path notExecutable = Files.writeString(tmp.resolve("git"), "#!/bin/sh\n");
    assertFalse(utils.isNativeGitAvailable(30, notExecutable.toString()));
    // An executable that exits non-zero does not count either, so the exit status matters as well
    // as the file.
    Path failing = Files.writeString(tmp.resolve("failing-git"), "#!/bin/sh\nexit 3\n");
    failing.toFile().setExecutable(true);
    assertFalse(utils.isNativeGitAvailable(30, failing.toString()));
  }

  @Test
  void gitExecutableMustBeAnExecutableFile() throws Exception {
    GitExecutableUtils utils = new GitExecutableUtils();
    // null and blank input both give the plain command name "git".
    assertEquals("git", utils.validateGitExecutable(null));
    assertEquals("git", utils.validateGitExecutable("  "));
    Path script = Files.writeString(tmp.resolve("mygit"), "#!/bin/sh\n");
    // The same script is rejected until its execute bit is set. After that, the path is returned
    // as given.
    assertThrows(IllegalArgumentException.class, () -> utils.validateGitExecutable(script.toString()));
    script.toFile().setExecutable(true);
    assertEquals(script.toString(), utils.validateGitExecutable(script.toString()));
    // A directory and a path that does not exist are both rejected.
    assertThrows(IllegalArgumentException.class, () -> utils.validateGitExecutable(tmp.toString()));
    assertThrows(IllegalArgumentException.class,
        () -> utils.validateGitExecutable(new File(tmp.toFile(), "missing").getPath()));
  }

  @Test
  void gitVersionDecidesPartialCloneAndRefetch() {
    // Partial clone starts at 2.27.0. The 3.0.1 case shows that a higher major version passes with
    // a lower minor.
    assertTrue(GitVersionUtils.supportsPartialClone("git version 2.27.0"));
    assertFalse(GitVersionUtils.supportsPartialClone("git version 2.26.2"));
    assertTrue(GitVersionUtils.supportsPartialClone("git version 3.0.1"));
    // Refetch starts at 2.36.0, and trailing text such as ".windows.1" or a vendor note in
    // parentheses is ignored. 2.100.0 passing shows the parts are compared as numbers, since "100"
    // would sort before "36" as text.
    assertTrue(GitVersionUtils.supportsRefetch("git version 2.36.0.windows.1"));
    assertFalse(GitVersionUtils.supportsRefetch("git version 2.35.9 (Apple Git-140)"));
    assertTrue(GitVersionUtils.supportsRefetch("git version 2.100.0"));
    // Text that is not a version, or is empty, allows neither feature.
    assertFalse(GitVersionUtils.supportsPartialClone("not git"));
    assertFalse(GitVersionUtils.supportsRefetch(""));
  }
}
