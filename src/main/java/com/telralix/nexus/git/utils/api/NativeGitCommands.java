/*
 * Each constant holds the fixed leading arguments of one git invocation, without the executable.
 * Callers pass `getCommands()` or `with(...)` to a command runner, and `with` appends per-call
 * values such as a branch, ref or URL. Several constants are meant to be completed this way, for
 * example the clone constants that end in "--branch", CHECKOUT, CREATE_BRANCH_AND_CHECKOUT and
 * SET_ORIGIN.
 */
package com.telralix.nexus.git.utils.api;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum NativeGitCommands
{
  REPO_EXISTS("rev-parse", "--is-inside-git-dir"),
  GET_ORIGIN("remote", "get-url", "origin"),
  CLEAN("clean", "--force", "-d", "-x"),
  CHECKOUT("checkout"),
  /**
   * Shallow variants fetch or clone at depth 1 and deep variants at depth 100. The partial
   * variants add --filter=blob:none, so file contents are left out until git needs them.
   */
  SHALLOW_FETCH("fetch", "--prune", "--depth", "1", "origin"),
  SHALLOW_PARTIAL_FETCH("fetch", "--prune", "--depth", "1", "--filter=blob:none", "origin"),
  DEEP_FETCH("fetch", "--prune", "--depth", "100", "origin"),
  DEEP_PARTIAL_FETCH("fetch", "--prune", "--depth", "100", "--filter=blob:none", "origin"),
  HARD_RESET("reset", "--hard"),
  HEAD_REF("rev-parse", "HEAD"),
  /**
   * Because "--branch" comes last, the first value given to `with` must be the branch name,
   * followed by the remaining clone arguments.
   */
  SHALLOW_CLONE("clone", "--depth", "1", "--no-single-branch", "--no-checkout", "--branch"),
  SHALLOW_PARTIAL_CLONE("clone", "--depth", "1", "--filter=blob:none", "--no-single-branch", "--no-checkout", "--branch"),
  DEEP_CLONE("clone", "--depth", "100", "--no-single-branch", "--no-checkout", "--branch"),
  DEEP_PARTIAL_CLONE("clone", "--depth", "100", "--filter=blob:none", "--no-single-branch", "--no-checkout", "--branch"),
  SPARSE_CHECKOUT("config", "core.sparseCheckout", "true"),
  CREATE_BRANCH_AND_CHECKOUT("checkout", "-b"),
  HEAD_EXISTS("show-ref", "--verify"),
  COMMIT("commit", "-a"),
  CONFIG_LOCAL("config", "--local"),
  GIT_STATUS("status", "--porcelain"),
  PUSH("push", "origin", "HEAD"),
  VERSION("--version"),
  EXEC_PATH("--exec-path"),
  LS_REMOTE("ls-remote", "--heads"),
  MERGE_BASE("merge-base"),
  SET_ORIGIN("remote", "set-url", "origin");

  private final List<String> commands;

  NativeGitCommands(final String... commands) {
    // Arrays.asList gives a fixed-size list, so calling add or remove on the list from getCommands
    // throws UnsupportedOperationException.
    this.commands = Arrays.asList(commands);
  }

  public List<String> getCommands() {
    return commands;
  }

  public List<String> with(final String ... entries) {
    // Builds a new list on each call and leaves the constant unchanged; for example,
    // CHECKOUT.with("main") gives [checkout, main].
    return Stream.concat(commands.stream(), Arrays.stream(entries)).collect(Collectors.toList());
  }

  @Override
  public String toString() {
    // Plain space join with no quoting, for example "status --porcelain"; it is only suitable for
    // display.
    return String.join(" ", commands);
  }
}
