/*
 * Runs git through the operating system shell. createCommandList joins the executable and its
 * arguments into one quoted string and passes it to cmd.exe /c on Windows or /bin/sh -c elsewhere.
 * Quoting follows each shell: POSIX arguments outside a plain character set are single-quoted,
 * while on Windows arguments with spaces are double-quoted, cmd metacharacters are caret-escaped,
 * and the whole line is wrapped in quotes. isNativeGitAvailable uses the same path to run git
 * --version and then git --exec-path under a timeout, and reports false on failure.
 */
package com.telralix.nexus.git.utils.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

public class WithShellNativeGitUtils
    implements NativeGitUtils
{

  private static final Logger log = LoggerFactory.getLogger(WithShellNativeGitUtils.class);

  private static final List<String> WINDOWS_SHELL = Arrays.asList("cmd.exe", "/c");

  private static final List<String> LINUX_SHELL = Arrays.asList("/bin/sh", "-c");

  /**
   * Arguments made only of these characters need no quoting for sh.
   */
  private static final Pattern POSIX_PLAIN_ARGUMENT = Pattern.compile("[A-Za-z0-9_@%+=:,./-]+");

  private static final String CMD_SPECIAL_CHARACTERS = "&|<>()";

  private static final GitExecutableUtils gitExecutableUtils = new GitExecutableUtils();

  @Override
  public boolean isNativeGitAvailable(final int timeout, final String gitExecutable) {
    try {
      // An IllegalArgumentException from this validation, or from an argument that contains a
      // double quote, is logged as an invalid executable.
      String adjustedGitExecutable = gitExecutableUtils.validateGitExecutable(gitExecutable);
      exec(timeout, adjustedGitExecutable, NativeGitCommands.VERSION.getCommands());
      // determineExecPath logs and swallows its own failures, so only the version check decides
      // the result.
      determineExecPath(timeout, adjustedGitExecutable);
      return true;
    } catch (IllegalArgumentException e) {
      log.error("Invalid git executable: " + e.getMessage());
    } catch (InvalidExitValueException e) {
      log.debug("Check for native git failed: " + e.getMessage());
    } catch (Exception e) {
      log.warn("Unable to determine if native git is available", e);
    }
    return false;
  }

  @Override
  public List<String> createCommandList(final String gitExecutable, final List<String> args) {
    String gitExecutableIn = gitExecutable;
    // A null executable falls back to the OS default git.
    if(gitExecutableIn == null){
      gitExecutableIn = GitExecutableUtils.getDefaultGitForOS();
    }

    // On Windows the prefix and suffix add the outer quotes; elsewhere they are empty.
    StringJoiner joiner = new StringJoiner(" ", wrap(), wrap());
    joiner.add(wrapQuotesIfNeeded(gitExecutableIn));
    for (String arg : args) {
      joiner.add(wrapQuotesIfNeeded(arg));
    }

    List<String> commandParts = new ArrayList<>(OSUtils.isOSWindows() ? WINDOWS_SHELL : LINUX_SHELL);
    // The whole command goes to the shell as a single argument; for example, git with [checkout,
    // my branch] on POSIX gives [/bin/sh, -c, git checkout 'my branch'].
    commandParts.add(joiner.toString());

    return commandParts;
  }

  @Override
  public String getOSSpecificDefaultEmail(final boolean isWindows) {
    // On Windows the angle brackets are caret-escaped for cmd; on POSIX they sit inside double
    // quotes, so neither shell reads them as redirections.
    return isWindows ? "^<^>" : "\"<>\"";
  }

  private void determineExecPath(final int timeout, final String gitExecutable) {
    try {
      exec(timeout, gitExecutable, NativeGitCommands.EXEC_PATH.getCommands());
    } catch (InvalidExitValueException e) {
      log.error("Unexpected exit value ascertaining git exec path", e);
    } catch (IOException | InterruptedException | TimeoutException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that catching InterruptedException cleared.
        Thread.currentThread().interrupt();
      }
      log.error("Unable to determine exec path of git", e);
    }
  }

  private void exec(final int timeout, final String gitExecutable, final List<String> args)
      throws IOException, InterruptedException, TimeoutException
  {
    List<String> command = createCommandList(gitExecutable, args);
    // exitValue(0) turns any non-zero exit into InvalidExitValueException, and the timeout raises
    // TimeoutException; both reach callers.
    ProcessResult result = new ProcessExecutor()
        .command(command)
        .timeout(timeout, TimeUnit.SECONDS)
        .exitValue(0)
        .readOutput(true)
        .execute();

    log.debug("output of '{}': {}", String.join(" ", command), result.outputUTF8().trim());
  }

  private String wrapQuotesIfNeeded(final String s) {
    // Blank values are passed through unquoted.
    if (StringUtils.isBlank(s)) {
      return s;
    }
    // A value already wrapped in double quotes is unwrapped for checking. Any inner double quote
    // is rejected, because neither quoting style below can carry it.
    boolean quoted = s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"");
    String value = quoted ? s.substring(1, s.length() - 1) : s;
    if (value.contains("\"")) {
      throw new IllegalArgumentException("Command and arguments cannot contain double quotes: " + s);
    }
    if (OSUtils.isOSWindows()) {
      if (quoted) {
        return s;
      }
      // Inside double quotes cmd does not act on & | < > ( ), so no caret escaping is applied
      // here.
      if (s.contains(" ")) {
        return "\"" + s + "\"";
      }
      return escapeForCmd(s);
    }
    // For example, feature/x stays as is, it's becomes 'it'\''s', and "a b" becomes 'a b'.
    if (!quoted && POSIX_PLAIN_ARGUMENT.matcher(s).matches()) {
      return s;
    }
    return "'" + value.replace("'", "'\\''") + "'";
  }

  // carets already present are kept together with the character they escape
  private static String escapeForCmd(final String s) {
    StringBuilder escaped = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '^') {
        if (i + 1 < s.length()) {
          escaped.append(c).append(s.charAt(++i));
        }
        else {
          escaped.append("^^");
        }
      }
      else {
        // For example, a&b becomes a^&b, an existing ^& stays as it is, and a trailing ^ becomes
        // ^^.
        if (CMD_SPECIAL_CHARACTERS.indexOf(c) >= 0) {
          escaped.append('^');
        }
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  // cmd.exe /c expects the whole command line wrapped in quotes
  private String wrap() {
    return OSUtils.isOSWindows() ? "\"" : "";
  }
}
