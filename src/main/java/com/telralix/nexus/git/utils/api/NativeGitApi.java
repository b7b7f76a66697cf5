package com.telralix.nexus.git.utils.api;

import com.telralix.insight.scan.archive.SupportedArchiveTypes;
import com.telralix.insight.scan.model.SupportedManifest;
import com.telralix.nexus.git.utils.GitBranchNameValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.exec.InvalidExitValueException;
import org.zeroturnaround.exec.MessageLogger;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;
import org.zeroturnaround.exec.listener.ProcessListener;

import static com.telralix.nexus.git.utils.api.GitApiUtils.enforceCommitHash;
import static com.telralix.nexus.git.utils.api.GitApiUtils.isDirEmpty;
import static com.telralix.nexus.git.utils.api.GitApiUtils.validateTarget;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.CHECKOUT;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.CLEAN;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.COMMIT;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.CONFIG_LOCAL;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.CREATE_BRANCH_AND_CHECKOUT;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.DEEP_CLONE;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.DEEP_FETCH;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.DEEP_PARTIAL_CLONE;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.DEEP_PARTIAL_FETCH;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.GET_ORIGIN;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.GIT_STATUS;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.HARD_RESET;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.HEAD_EXISTS;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.HEAD_REF;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.LS_REMOTE;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.MERGE_BASE;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.PUSH;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.SET_ORIGIN;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.SHALLOW_CLONE;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.SHALLOW_FETCH;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.SHALLOW_PARTIAL_CLONE;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.SHALLOW_PARTIAL_FETCH;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.SPARSE_CHECKOUT;
import static com.telralix.nexus.git.utils.api.NativeGitCommands.VERSION;
import static java.lang.Math.subtractExact;
import static java.util.Arrays.asList;
import static org.apache.commons.io.FileUtils.cleanDirectory;
import static org.apache.commons.io.FileUtils.listFiles;
import static org.apache.commons.lang3.StringUtils.isAnyBlank;
import static org.apache.commons.lang3.Validate.isTrue;
import static org.apache.commons.lang3.Validate.notEmpty;
import static org.zeroturnaround.exec.MessageLoggers.DEBUG;

/**
 * Implementation of {@link GitApi} that wraps native git executable calls executed through {@link ProcessBuilder}.
 */
public class NativeGitApi
    implements GitApi
{

  public static final String SSH_PREFIX = "ssh://";

  public static final String HTTPS_PREFIX = "https://";

  public static final String HTTP_PREFIX = "http://";

  public static final String SSH_REGEX = "^(?!http).*@?.+:.*";

  private static final Logger log = LoggerFactory.getLogger(NativeGitApi.class);

  static final Integer EXIT_CODE_SUCCESS = 0;

  private static final Integer EXIT_CODE_FAILURE_128 = 128;

  // Exit code of git config --get when the key is absent (already-unset marker)
  private static final Integer EXIT_CODE_CONFIG_GET_ABSENT = 1;

  // Exit code of git config --unset when the key is not set at this scope
  private static final Integer EXIT_CODE_CONFIG_UNSET_ABSENT = 5;

  // Exit code of git merge-base, with no output, when the commits have no common ancestor
  private static final Integer EXIT_CODE_MERGE_BASE_NONE = 1;

  // Local git config key holding the epoch second partial clone was disabled for this repo.
  static final String PARTIAL_CLONE_DISABLED_AT_CONFIG = "nexus.partialclone.disabledat";

  // Requests every remote branch so a later checkout can never miss a sibling of the target branch
  // (a --single-branch refspec only holds the pinned branch).
  static final String ALL_BRANCHES_REFSPEC = "+refs/heads/*:refs/remotes/origin/*";

  private static final String PROMISOR_CONFIG = "remote.origin.promisor";

  private static final String PARTIAL_CLONE_FILTER_CONFIG = "remote.origin.partialclonefilter";

  private static final String PARTIAL_CLONE_EXTENSION_CONFIG = "extensions.partialClone";

  private static final String[] LOCK_EXTENSION = { "lock" };

  // No disable marker on disk (Long.MIN_VALUE can never equal a real age)
  static final long NO_MARKER_AGE = Long.MIN_VALUE;

  // Grace for a killed git subprocess to release its index/refs locks
  private static final long KILL_SETTLE_MILLIS = 2_000L;

  static final String PARTIAL_CLONE_DISABLE_TTL_ENV = "NEXUS_GIT_UTILS_PARTIAL_CLONE_DISABLE_TTL_SECONDS";

  static final String PARTIAL_CLONE_DISABLE_TTL_PROPERTY = "nexus.git.utils.partialCloneDisableTtlSeconds";

  /**
   * 604800 seconds is seven days (7 × 24 × 3600).
   */
  static final long DEFAULT_PARTIAL_CLONE_DISABLE_TTL_SECONDS = 604800L;

  private static final Set<String> SPARSE_CHECKOUT_FILE_PATTERNS = loadSparseCheckoutFilePatterns();

  public static final String URL_SEPARATOR = "/";

  public static final String GIT_SUFFIX = ".git";

  public static final String EMPTY_STRING = "";

  /**
   * The LinkedHashSet keeps insertion order for the patterns file and drops any pattern that
   * appears both in the manifest listing and in the additions below.
   */
  private static Set<String> loadSparseCheckoutFilePatterns() {
    Set<String> patterns = new LinkedHashSet<>(SupportedManifest.getListing());
    patterns.add("*.csproj");
    patterns.add("*.tfplan");
    // Archive types are derived from the shared scan archive list rather than copied by hand.
    for (String archiveType : new SupportedArchiveTypes().getSupportedArchiveTypes(null)) {
      // Each archive type "x" becomes the pattern "*.x".
      patterns.add("*." + archiveType);
    }
    patterns.add("*.dll");
    patterns.add("*.gem");
    patterns.add("*.js");
    patterns.add("*.rpm");
    patterns.add("build.gradle");
    patterns.add("gradle.properties");
    patterns.add("go.mod");
    patterns.add("pyproject.toml");
    return Collections.unmodifiableSet(patterns);
  }

  /**
   * The token-only scripts answer every prompt with the token. The username variants are used only
   * when a username is set.
   */
  private static final List<String> WINDOWS_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "@echo %GIT_TOKEN%"
  );

  /**
   * %arg:~0,8% takes the first 8 characters of git's prompt argument, which is exactly the length
   * of "Password" and of "Username".
   */
  private static final List<String> WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "@set arg=%~1",
      "@if (%arg:~0,8%)==(Password) echo %GIT_TOKEN%",
      "@if (%arg:~0,8%)==(Username) echo %GIT_USERNAME%"
  );

  private static final List<String> NIX_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "#!/bin/sh",
      "echo \"$GIT_TOKEN\""
  );

  private static final List<String> NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS = Arrays.asList(
      "#!/bin/sh",
      "case \"$1\" in",
      "Username*) echo \"$GIT_USERNAME\" ;;",
      "Password*) echo \"$GIT_TOKEN\" ;;",
      "esac"
  );

  private final int timeout;

  private final String repositoryUrl;

  private final char[] token;

  private final String username;

  private final String gitExecutable;

  private final String gpgSigningKey;

  private final String gpgPassphrase;

  private final NativeGitUtilsProvider nativeGitUtilsProvider = new NativeGitUtilsProvider();

  private final GitExecutableUtils gitExecutableUtils = new GitExecutableUtils();

  private final MessageLogger nativeGitLogger = new NativeGitMessageLogger();

  private File tempDir;

  /**
   * Cleared after a runaway lazy fetch so later clones and fetches of this instance skip the blob filter;
   * volatile so the change is visible to concurrent callers.
   */
  private volatile boolean partialCloneEnabled = true;

  /**
   * Process-tree descendant limit for this Git API instance.
   */
  private final int descendantProcessLimit = maxDescendantProcesses();

  private static final Object VERSION_CACHE_LOCK = new Object();
  /**
   * Environment override for the descendant process limit of a watched git command.
   */
  static final String MAX_DESCENDANT_PROCESSES_ENV = "NEXUS_GIT_UTILS_MAX_DESCENDANT_PROCESSES";

  static final String MAX_DESCENDANT_PROCESSES_PROPERTY = "nexus.git.utils.maxDescendantProcesses";

  /**
   * Default descendant process limit, used when no valid override is set.
   */
  static final int DEFAULT_MAX_DESCENDANT_PROCESSES = 50;

  /**
   * A single watchdog is shared by all instances. Each command registers its own handle, with its
   * own instance's limit, and cancels it when done.
   */
  static final ProcessTreeWatchdog PROCESS_TREE_WATCHDOG =
      new ProcessTreeWatchdog();

  private static Boolean cachedSupportsPartialClone;

  private static Boolean cachedSupportsRefetch;

  /**
   * Constructor for {@link NativeGitApi} using a starting timeout of 300 seconds.
   *
   * @param repositoryUrl     git repository URL, can be HTTP(S)/SSH URL
   * @param token             git token for username/password, depending on the Git host, it can be either a
   *                          Personal Access Token (Git Hosts, Bitbucket, etc) of the actual Git user password (GitLab, etc).
   *                          This token is directly supplied to the {@code git clone/fetch/push/etc} commands so it should be
   *                          the preferred login credential of the hosting
   * @param username          git username, depending on the hosting used, it may be a user login ID or null if there is no
   *                          username needed for connecting
   * @param gitExecutablePath optional, can be null or empty if git is available at the system PATH, otherwise it must
   *                          be a fully qualified path to the git executable
   * @throws IllegalArgumentException if repositoryURL or token is null/empty, or the specified gitExecutablePath does
   *                                  not point to a valid git executable
   */
  public NativeGitApi(String repositoryUrl, String token, String username, String gitExecutablePath) {
    this(300, repositoryUrl, token, username, gitExecutablePath);
  }

  /**
   * Constructor for {@link NativeGitApi}.
   *
   * @param timeout           timeout for clone/pull/push commands in seconds
   * @param repositoryUrl     git repository URL, can be HTTP(S)/SSH URL
   * @param token             git token for username/password, depending on the Git host, it can be either a
   *                          Personal Access Token (Git Hosts, Bitbucket, etc) of the actual Git user password (GitLab, etc).
   *                          This token is directly supplied to the {@code git clone/fetch/push/etc} commands so it should be
   *                          the preferred login credential of the hosting
   * @param username          git username, depending on the hosting used, it may be a user login ID or null if there is no
   *                          username needed for connecting
   * @param gitExecutablePath optional, can be null or empty if git is available at the system PATH, otherwise it must
   *                          be a fully qualified path to the git executable
   * @throws IllegalArgumentException if repositoryURL or token is null/empty, or the specified gitExecutablePath does
   *                                  not point to a valid git executable
   */
  public NativeGitApi(int timeout,
                      String repositoryUrl,
                      String token,
                      String username,
                      String gitExecutablePath)
  {
    this(timeout, repositoryUrl, token, username, gitExecutablePath, null, null);
  }

  /**
   * Constructor for {@link NativeGitApi}.
   *
   * @param timeout           timeout for clone/pull/push commands in seconds
   * @param repositoryUrl     git repository URL, can be HTTP(S)/SSH URL
   * @param token             git token for username/password, depending on the Git host, it can be either a
   *                          Personal Access Token (Git Hosts, Bitbucket, etc) of the actual Git user password (GitLab, etc).
   *                          This token is directly supplied to the {@code git clone/fetch/push/etc} commands so it should be
   *                          the preferred login credential of the hosting
   * @param username          git username, depending on the hosting used, it may be a user login ID or null if there is no
   *                          username needed for connecting
   * @param gitExecutablePath optional, can be null or empty if git is available at the system PATH, otherwise it must
   *                          be a fully qualified path to the git executable
   * @param gpgSigningKey     optional GPG key ID/fingerprint for signing commits
   * @param gpgPassphrase     optional passphrase for the GPG key
   * @throws IllegalArgumentException if repositoryURL or token is null/empty, or the specified gitExecutablePath does
   *                                  not point to a valid git executable
   */
  public NativeGitApi(int timeout,
                      String repositoryUrl,
                      String token,
                      String username,
                      String gitExecutablePath,
                      String gpgSigningKey,
                      String gpgPassphrase)
  {
    this.timeout = timeout;
    this.repositoryUrl = notEmpty(repositoryUrl, "Repository url is required");
    // The token is kept as a char array. notEmpty rejects a null or empty token or URL with an
    // exception.
    this.token = notEmpty(token, "Token is required").toCharArray();
    this.username = username;
    this.gitExecutable = gitExecutableUtils.validateGitExecutable(gitExecutablePath);
    this.gpgSigningKey = gpgSigningKey;
    this.gpgPassphrase = gpgPassphrase;
    log.debug("Created NativeGitApi for repository '{}' using git executable '{}'.", repositoryUrl, gitExecutable);
  }

  /**
   * Constructor for {@link NativeGitApi} using a starting timeout of 300 seconds.
   *
   * @param repositoryUrl     git repository URL, can be HTTP(S)/SSH URL
   * @param token             git token for username/password, depending on the Git host, it can be either a
   *                          Personal Access Token (Git Hosts, Bitbucket, etc) of the actual Git user password (GitLab, etc).
   *                          This token is directly supplied to the {@code git clone/fetch/push/etc} commands so it should be
   *                          the preferred login credential of the hosting
   * @param username          git username, depending on the hosting used, it may be a user login ID or null if there is no
   *                          username needed for connecting
   * @param gitExecutablePath optional, can be null or empty if git is available at the system PATH, otherwise it must
   *                          be a fully qualified path to the git executable
   * @param gpgSigningKey     optional GPG key ID/fingerprint for signing commits
   * @param gpgPassphrase     optional passphrase for the GPG key
   * @throws IllegalArgumentException if repositoryURL or token is null/empty, or the specified gitExecutablePath does
   *                                  not point to a valid git executable
   */
  public NativeGitApi(String repositoryUrl,
                      String token,
                      String username,
                      String gitExecutablePath,
                      String gpgSigningKey,
                      String gpgPassphrase)
  {
    this(300, repositoryUrl, token, username, gitExecutablePath, gpgSigningKey, gpgPassphrase);
  }

  /**
   * Constructor for {@link NativeGitApi} assuming that git is available on the system PATH.
   * <p>
   * Equivalent to calling {@link #NativeGitApi(String, String, String, String)} with null for the git executable path.
   *
   * @param repositoryUrl git repository URL, can be HTTP(S)/SSH URL
   * @param token         git token for username/password, depending on the Git host, it can be either a
   *                      Personal Access Token (Git Hosts, Bitbucket, etc) of the actual Git user password (GitLab, etc).
   *                      This token is directly supplied to the {@code git clone/fetch/push/etc} commands so it should be
   *                      the preferred login credential of the hosting
   * @param username      git username, depending on the hosting used, it may be a user login ID or null if there is no
   *                      username needed for connecting
   * @throws IllegalArgumentException if repositoryURL or token is null/empty
   */
  public NativeGitApi(String repositoryUrl, String token, String username) {
    this(repositoryUrl, token, username, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public String cloneOrPullRepository(File target, String branch) throws GitException {
    GitBranchNameValidator.validate(branch);
    validateTarget(target);
    notEmpty(branch, "Branch is required");
    return cloneOrPullWithFallback(target, branch, null);
  }

  /**
   * @inheritDoc
   */
  @Override
  public String cloneOrPullRepository(File target, String branch, String commitHash) throws GitException {
    GitBranchNameValidator.validate(branch);
    validateTarget(target);
    notEmpty(branch, "Branch is required");
    enforceCommitHash(commitHash, "Invalid commit hash provided");
    return cloneOrPullWithFallback(target, branch, commitHash);
  }

  /**
   * Clones (or pulls into) the target, recovering once from a runaway lazy fetch by disabling partial clone,
   * wiping the target and re-cloning it. The disable marker is recorded in the repository afterwards.
   */
  private String cloneOrPullWithFallback(File target, String branch, String commitHash) throws GitException {
    try {
      return cloneOrPull(target, branch, commitHash);
    }
    catch (RunawayLazyFetchException e) {
      log.warn("Wiping and re-cloning '{}' after a runaway lazy fetch could not be recovered in place",
          repositoryUrl, e);
      disablePartialCloneForRunaway();
      emptyDirectory(target);
      try {
        return cloneOrPull(target, branch, commitHash);
      }
      finally {
        markPartialCloneDisabledQuietly(target);
      }
    }
  }

  /**
   * Best-effort record of the partial-clone disable marker. A failure must not mask the outcome being
   * propagated, so it is logged with a warning rather than thrown.
   */
  private void markPartialCloneDisabledQuietly(File target) {
    // Nothing to mark when no repository exists in the target.
    if (!repositoryExists(target)) {
      return;
    }
    try {
      markPartialCloneDisabled(target);
    }
    catch (GitException e) {
      log.warn("Could not record the partial-clone disable marker for '{}'; a later operation may re-arm --filter=blob:none",
          target.getAbsolutePath(), e);
    }
  }

  private String cloneOrPull(File target, String branch, String commitHash) throws GitException {
    return repositoryExists(target)
        ? cleanResetAndPull(target, branch, commitHash)
        : cloneRepo(target, branch, commitHash);
  }

  // Disables partial clone for this API instance only.
  private void disablePartialCloneForRunaway() {
    log.warn("Runaway lazy fetch against '{}'; disabling --filter=blob:none for this repository. "
        + "Full blobs will be fetched.", repositoryUrl);
    partialCloneEnabled = false;
  }

  /**
   * @inheritDoc
   */
  @Override
  public String branch(File target, String branch) throws GitException {
    GitBranchNameValidator.validate(branch);
    checkRepositoryAndRemoteUrl(target);
    if (branchExists(target, branch)) {
      throw new GitException("Branch already exists: " + branch);
    }
    return gitCreateBranch(target, branch);
  }

  /**
   * @inheritDoc
   */
  @Override
  public String commit(File target, String username, String email, String message) throws GitException {
    if (isAnyBlank(username, message)) {
      throw new IllegalArgumentException("Parameters username and message are required.");
    }
    checkRepositoryAndRemoteUrl(target);
    if (isCleanRepository(target)) {
      throw new GitException("Nothing to commit, working tree clean.");
    }
    return gitCommit(target, username, email, message);
  }

  /**
   * @inheritDoc
   */
  @Override
  public String push(File target) throws GitException {
    checkRepositoryAndRemoteUrl(target);
    return gitPush(target);
  }

  /**
   * @inheritDoc
   */
  @Override
  public Map<String, String> getHeadCommitsForAllBranches(String repositoryUrl) throws GitException {
    // The repositoryUrl parameter shadows the field. ls-remote runs against the given URL, not the
    // one this instance was built with.
    Map<String, String> result = new HashMap<>();
    String output = gitLsRemote(repositoryUrl);
    // If any data was in the output
    if (StringUtils.isNotBlank(output)) {
      processLsRemoteOutput(output, result);
    }
    return result;
  }

  /**
   * @inheritDoc
   */
  @Override
  public String getCommonAncestorCommit(File target, String branchOne, String branchTwo) throws GitException {
    if (isAnyBlank(branchOne, branchTwo)) {
      throw new IllegalArgumentException("Parameters branchOne and branchTwo are required.");
    }
    GitBranchNameValidator.validate(branchOne);
    GitBranchNameValidator.validate(branchTwo);
    checkRepositoryAndRemoteUrl(target);

    // Both fetches are deep and never re-clone, so merge-base sees full history and a runaway
    // propagates to the caller instead of wiping the repository.
    gitFetchWithoutReclone(target, branchOne);
    gitFetchWithoutReclone(target, branchTwo);

    String mergeBase = gitMergeBase(target, branchOne, branchTwo);
    // An empty merge-base output, meaning no common ancestor, is reported as null rather than as
    // an empty string.
    return StringUtils.isBlank(mergeBase) ? null : mergeBase;
  }

  private String gitMergeBase(File target, String branchOne, String branchTwo) throws GitException {
    ProcessResult processResult = runCommand(target, MERGE_BASE.with("origin/" + branchOne, "origin/" + branchTwo),
        asList(EXIT_CODE_SUCCESS, EXIT_CODE_MERGE_BASE_NONE));
    return processResult.outputUTF8().trim();
  }

  private String gitLsRemote(String repositoryUrl) throws GitException {
    File target = getTemporaryTarget();
    ProcessResult processResult = runCommand(target, LS_REMOTE.with(repositoryUrl));
    return processResult.outputUTF8().trim();
  }

  /**
   * ls-remote and git --version need no repository, so they run in the temporary directory.
   */
  private File getTemporaryTarget() {
    return tempDir != null ? tempDir : new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * Example: "abc123\trefs/heads/main" stores main -> abc123. 11 is the length of "refs/heads/".
   * Lines that do not split into exactly two tokens are skipped.
   */
  private void processLsRemoteOutput(String output, Map<String, String> result) {
    // For each line of the output:
    for (String line : output.split("\\r?\\n")) {
      // Skip lines that are Git warnings:
      if (line.startsWith("warning: redirecting")) {
        continue;
      }
      // Split on whitespace (i.e. spaces, tabs)
      String[] parts = line.split("\\s+");
      // A correctly formed line part should only have two pieces after the split; anything else is ignored
      if (parts.length == 2) {
        // Store the part using the branch name as the key (omitting the 'refs/heads/' preceding the branch name)
        result.put(parts[1].substring(11), parts[0]);
      }
    }
  }

  private void checkRepositoryAndRemoteUrl(File target) throws GitException {
    validateTarget(target);
    if (!repositoryExists(target)) {
      throw new GitException("No repository present in target directory: " + target.getAbsolutePath());
    }
    checkAndUpdateRemoteUrl(target);
  }

  private boolean repositoryExists(File target) {
    File nestedGitDir = new File(target, ".git");
    return nestedGitDir.exists() && nestedGitDir.isDirectory();
  }

  private boolean branchExists(File target, String branch) throws GitException {
    // Exit 128 is accepted and read as "branch absent". Every other non-zero exit still throws.
    ProcessResult result = runCommand(target, HEAD_EXISTS.with("refs/heads/" + branch),
        asList(EXIT_CODE_SUCCESS, EXIT_CODE_FAILURE_128));
    return result.getExitValue() == EXIT_CODE_SUCCESS;
  }

  private boolean isCleanRepository(File target) throws GitException {
    ProcessResult result = runCommand(target, GIT_STATUS.getCommands());
    // Any output at all from the status command means there is something to commit.
    return "".equals(result.outputString());
  }

  private String cleanResetAndPull(File target, String branch, String commitHash) throws GitException {
    // Ensure that the remote URL is correct
    checkAndUpdateRemoteUrl(target);
    // Make sure the repository we have here is the right one
    validateRepository(target);
    // Make sure we have sparse checkout enabled
    enableSparseCheckout(target);
    // Clean everything first
    gitClean(target);
    // Configure the fetch refspec to cover all remote branches
    ensureAllBranchesAreFetched(target);
    // Fetch the specified remote branch (shallow only when no commitHash is requested)
    gitFetch(target, branch, commitHash == null);
    // Checkout the branch (in case it has not been checked out)
    gitCheckout(target, commitHash == null ? branch : commitHash);
    // Perform hard reset clearing all local modifications
    gitReset(target, branch, commitHash);
    // return latest commit hash
    return commitHash == null ? getHeadRef(target) : commitHash;
  }

  private String cloneRepo(File target, String branch, String commitHash) throws GitException {
    try {
      // The clone writes into ".", so the target must be empty. A non-empty target fails with
      // IllegalStateException, not GitException.
      if (!isDirEmpty(target.toPath())) {
        throw new IllegalStateException("Target directory for new clone is not empty: " + target.getAbsolutePath());
      }
    }
    catch (IOException e) {
      throw new GitException("Failed to check if target path '" + target.getAbsolutePath() + "' is empty", e);
    }

    // Clone repo without checking out any file
    cloneNoCheckout(target, branch, commitHash == null);

    // Enabling the sparse checkout
    enableSparseCheckout(target);

    // Checkout single branch (or even commitHash)
    gitCheckout(target, commitHash == null ? branch : commitHash);

    // return latest commit hash
    return commitHash == null ? getHeadRef(target) : commitHash;
  }

  private void validateRepository(File target) throws GitException {
    ProcessResult getOriginResult = runCommand(target, GET_ORIGIN.getCommands());
    String remoteUrl = StringUtils.trim(getOriginResult.outputUTF8());
    // The comparison ignores case but is otherwise exact. Any other difference in the origin URL
    // rejects the pull with IllegalArgumentException.
    isTrue(remoteUrl.equalsIgnoreCase(repositoryUrl),
        "This repository is configured for a different remote url: %s than the one specified: %s", remoteUrl,
        repositoryUrl);
  }

  /**
   * Ensures that all remote branches are fetched.
   * This allows a later `git checkout $branchName` to succeed when $branchName isn't the initial clone branch.
   */
  private void ensureAllBranchesAreFetched(File target) throws GitException {
    runCommand(target, CONFIG_LOCAL.with("remote.origin.fetch", ALL_BRANCHES_REFSPEC));
  }

  private void gitClean(File target) throws GitException {
    runCommand(target, CLEAN.getCommands());
  }

  private void gitCheckout(File target, String branchOrCommitHash) throws GitException {
    runCommand(target, CHECKOUT.with(branchOrCommitHash));
  }

  private void gitFetch(File target, String branch, boolean shallow) throws GitException {
    gitFetch(target, branch, shallow, true);
  }

  private void gitFetchWithoutReclone(File target, String branch) throws GitException {
    gitFetch(target, branch, false, false);
  }

  private void gitFetch(File target, String branch, boolean shallow, boolean callerCanReclone) throws GitException {
    NativeGitCommands nonPartial = shallow ? SHALLOW_FETCH : DEEP_FETCH;
    // Partial fetch needs both git support and no active disable marker in this repository. Either
    // one alone falls back to the plain fetch.
    boolean partial = supportsPartialClone() && !partialCloneDisabledForRepo(target);
    if (!partial) {
      runCommand(target, nonPartial.with(branch));
      return;
    }
    NativeGitCommands partialCmd = shallow ? SHALLOW_PARTIAL_FETCH : DEEP_PARTIAL_FETCH;
    try {
      runCommand(target, partialCmd.with(branch));
    }
    catch (RunawayLazyFetchException e) {
      disablePartialCloneForRunaway();
      // callerCanReclone is false for getCommonAncestorCommit, which has no wipe-and-re-clone
      // fallback. In-place recovery is only tried for callers that can re-clone if it fails.
      if (!supportsRefetch() || !callerCanReclone) {
        // Without --refetch support, or when this caller cannot re-clone, record the marker and let the
        // runaway propagate.
        markPartialCloneDisabledQuietly(target);
        throw e;
      }
      // Recover this partial-clone repo to a full one in place rather than leaving lazy-fetch
      // config that re-triggers the runaway on later operations.
      recoverInPlace(target, nonPartial);
    }
  }

  // Converts a partial-clone repo to a full local one without deleting the checkout: clears the promisor and
  // filter config, records the disable marker and refetches every branch with full blobs. A failure after the
  // promisor and filter config are cleared is reported as a runaway so the caller re-clones.
  private void recoverInPlace(File target, NativeGitCommands nonPartial) throws GitException {
    // A runaway tree is killed mid-write and may leave index or ref locks, and the config and
    // fetch steps below would fail on them.
    removeStaleGitLocks(target);
    // Strip the lazy-fetch triggers first; a failure here propagates as is.
    unsetLocalConfig(target, PROMISOR_CONFIG);
    unsetLocalConfig(target, PARTIAL_CLONE_FILTER_CONFIG);
    // Failures from here on become RunawayLazyFetchException. The promisor and filter settings are
    // already gone, so the caller's re-clone is the only way back to a consistent repository.
    try {
      clearPartialCloneConfig(target);
      markPartialCloneDisabled(target);
      log.warn("Refetching every branch of '{}' with full blobs to hydrate what the partial clone filtered out; "
          + "expect a larger than usual fetch", repositoryUrl);
      runCommand(target, withRefetch(nonPartial));
    }
    catch (GitException e) {
      throw new RunawayLazyFetchException(
          "In-place recovery from a runaway lazy fetch failed; a full re-clone is required.", e);
    }
  }

  // Drops the partial-clone extension from the local config.
  private void clearPartialCloneConfig(File target) throws GitException {
    unsetLocalConfig(target, PARTIAL_CLONE_EXTENSION_CONFIG);
  }

  private void markPartialCloneDisabled(File target) throws GitException {
    runCommand(target, CONFIG_LOCAL.with(PARTIAL_CLONE_DISABLED_AT_CONFIG,
        Long.toString(currentEpochSeconds())));
  }

  // True when the repository's local config holds a disable marker that has not yet outlived its TTL. An expired
  // or unparseable marker is removed so the repo re-arms partial clone; a read failure counts as enabled.
  private boolean partialCloneDisabledForRepo(File target) {
    if (!repositoryExists(target)) {
      return false;
    }
    try {
      // Exit 1 is accepted so an absent key reads as empty output rather than a GitException.
      ProcessResult result = runCommand(target, CONFIG_LOCAL.with("--get", PARTIAL_CLONE_DISABLED_AT_CONFIG),
          asList(EXIT_CODE_SUCCESS, EXIT_CODE_CONFIG_GET_ABSENT));
      String disabledAt = result.outputUTF8().trim();
      long age = markerAgeSeconds(disabledAt, currentEpochSeconds());
      // NO_MARKER_AGE is Long.MIN_VALUE and therefore negative, so it must be excluded explicitly
      // here. Otherwise a repo with no marker would be treated as disabled by a future marker.
      if (age < 0 && age != NO_MARKER_AGE) {
        // Marker in the future (e.g. clock skew): keep partial clone disabled and rewrite the marker with the
        // current time so it expires normally.
        markPartialCloneDisabledQuietly(target);
        return true;
      }
      if (disableActive(age, partialCloneDisableTtlSeconds())) {
        return true;
      }
      // An empty value means there was no marker (git config --get exited 1). A non-empty value
      // that reached this point is expired or unparseable. Removing it re-arms partial clone for
      // this repo.
      if (!disabledAt.isEmpty()) {
        // Expired or unparseable marker: remove it.
        unsetLocalConfig(target, PARTIAL_CLONE_DISABLED_AT_CONFIG);
      }
      return false;
    }
    catch (GitException e) {
      log.debug("Could not read {} for '{}'; treating partial clone as enabled", PARTIAL_CLONE_DISABLED_AT_CONFIG,
          target.getAbsolutePath(), e);
      return false;
    }
  }

  // Seconds the recorded disable has been in effect, or NO_MARKER_AGE when no disable is recorded or it cannot be
  // parsed. Sign-preserving so a future-second (clock skew, negative) age is distinguishable from no marker.
  static long markerAgeSeconds(String disabledAt, long nowSeconds) {
    if (StringUtils.isBlank(disabledAt)) {
      return NO_MARKER_AGE;
    }
    try {
      // subtractExact throws on overflow, which is treated like an unparseable marker.
      return subtractExact(nowSeconds, Long.parseLong(disabledAt.trim()));
    }
    catch (NumberFormatException | ArithmeticException e) {
      return NO_MARKER_AGE;
    }
  }

  // Whether a recorded disable is still in effect. False when no marker is recorded (NO_MARKER_AGE), for a negative
  // age, and once the marker is at least ttlSeconds old. A ttlSeconds of 0 therefore expires every marker the instant
  // it is written.
  static boolean disableActive(long ageSeconds, long ttlSeconds) {
    return ageSeconds != NO_MARKER_AGE && ageSeconds >= 0 && ageSeconds < ttlSeconds;
  }

  long currentEpochSeconds() {
    return System.currentTimeMillis() / 1000;
  }

  // The disable-marker TTL in seconds, read on each call from an env var, else a system property. Invalid or absent
  // values fall back to the default.
  static long partialCloneDisableTtlSeconds() {
    String raw = System.getenv(PARTIAL_CLONE_DISABLE_TTL_ENV);
    if (raw == null) {
      raw = System.getProperty(PARTIAL_CLONE_DISABLE_TTL_PROPERTY);
    }
    return parseTtlSeconds(raw);
  }

  /**
   * Zero is accepted and makes every marker expire at once. Negative, non-numeric or blank values
   * fall back to the default and never throw.
   */
  static long parseTtlSeconds(String raw) {
    if (StringUtils.isBlank(raw)) {
      return DEFAULT_PARTIAL_CLONE_DISABLE_TTL_SECONDS;
    }
    try {
      long ttl = Long.parseLong(raw.trim());
      if (ttl >= 0) {
        return ttl;
      }
      log.warn("Ignoring negative partial-clone disable TTL '{}', using default {}", raw,
          DEFAULT_PARTIAL_CLONE_DISABLE_TTL_SECONDS);
    }
    catch (NumberFormatException e) {
      log.warn("Ignoring non-numeric partial-clone disable TTL '{}', using default {}", raw,
          DEFAULT_PARTIAL_CLONE_DISABLE_TTL_SECONDS);
    }
    return DEFAULT_PARTIAL_CLONE_DISABLE_TTL_SECONDS;
  }

  private void unsetLocalConfig(File target, String key) throws GitException {
    // Exit 5 is accepted so unsetting a key that is already absent is not an error. That makes the
    // recovery steps repeatable.
    runCommand(target, CONFIG_LOCAL.with("--unset", key),
        asList(EXIT_CODE_SUCCESS, EXIT_CODE_CONFIG_UNSET_ABSENT));
  }

  // Re-fetches every branch with full blobs. Uses the all-branches refspec rather than the single-branch
  // fetch shape, since a --single-branch clone pins a narrowed refspec that does not cover sibling branches.
  private List<String> withRefetch(NativeGitCommands fetchCommand) {
    List<String> command = new ArrayList<>(fetchCommand.getCommands());
    command.add(1, "--refetch");
    command.add(ALL_BRANCHES_REFSPEC);
    return command;
  }

  // Removes *.lock files directly under .git and anywhere under .git/refs, left behind by a git subprocess that
  // was killed mid-write. A file that cannot be deleted is logged, not thrown, so it cannot mask the real outcome.
  private void removeStaleGitLocks(File target) {
    File gitDir = new File(target, ".git");
    // Outside a repository this does nothing. Only .git itself and the refs tree are searched, and
    // other subdirectories of .git are left alone.
    if (!gitDir.isDirectory()) {
      return;
    }
    deleteLockFiles(listFiles(gitDir, LOCK_EXTENSION, false));
    File refsDir = new File(gitDir, "refs");
    if (refsDir.isDirectory()) {
      deleteLockFiles(listFiles(refsDir, LOCK_EXTENSION, true));
    }
  }

  private void deleteLockFiles(Collection<File> locks) {
    for (File lock : locks) {
      if (!lock.delete()) {
        log.warn("Could not remove stale git lock '{}'", lock.getAbsolutePath());
      }
    }
  }

  private void gitReset(File target, String branch, String commitHash) throws GitException {
    if (commitHash == null) {
      runCommand(target, HARD_RESET.with("origin/" + branch));
    }
    else {
      runCommand(target, HARD_RESET.with(commitHash));
    }
  }

  private String gitCreateBranch(File target, String branch) throws GitException {
    runCommand(target, CREATE_BRANCH_AND_CHECKOUT.with(branch));
    return getHeadRef(target);
  }

  private String getHeadRef(File target) throws GitException {
    return runCommand(target, HEAD_REF.getCommands()).outputUTF8().trim();
  }

  /**
   * The per-repository disable marker is not consulted here because the target holds no repository
   * yet. After a runaway wipe, partialCloneEnabled being false is what forces the full clone.
   */
  private void cloneNoCheckout(File target, String branch, boolean shallow) throws GitException {
    // Partial clone (blob:none) hydrates blobs lazily; only used where git supports it.
    NativeGitCommands clone = supportsPartialClone()
        ? (shallow ? SHALLOW_PARTIAL_CLONE : DEEP_PARTIAL_CLONE)
        : (shallow ? SHALLOW_CLONE : DEEP_CLONE);
    runCommand(target, clone.with(branch, repositoryUrl, "."));
  }

  private void emptyDirectory(File dir) throws GitException {
    try {
      cleanDirectory(dir);
    }
    catch (IOException e) {
      throw new GitException("Failed to empty '" + dir.getAbsolutePath() + "' before fallback clone", e);
    }
  }

  // Test-only seam to drive the private fetch path directly; not part of the public API.
  void gitFetchForTest(File target, String branch, boolean shallow) throws GitException {
    gitFetch(target, branch, shallow);
  }

  private boolean supportsPartialClone() {
    // Skip the `git --version` probe once partial clone has been disabled for this instance.
    if (!partialCloneEnabled) {
      return false;
    }
    // Both version caches are static and shared by every instance in the JVM. The lock makes sure
    // a single probe fills each cache even under concurrent first use.
    synchronized (VERSION_CACHE_LOCK) {
      if (cachedSupportsPartialClone == null) {
        try {
          ProcessResult result = runCommand(getTemporaryTarget(), VERSION.getCommands());
          cachedSupportsPartialClone = GitVersionUtils.supportsPartialClone(result.outputUTF8().trim());
        }
        catch (GitException e) {
          log.warn("Failed to determine git version for partial clone support check", e);
          // Cache the negative result so a persistent failure does not re-probe the git binary on every operation
          cachedSupportsPartialClone = false;
        }
        if (!cachedSupportsPartialClone) {
          log.warn("Git does not support partial clone (requires >= 2.27). "
              + "Clone and fetch operations will download all file objects in latest commit.");
        }
      }
      return cachedSupportsPartialClone;
    }
  }

  private boolean supportsRefetch() {
    // This is probed separately from partial clone support and runs git --version once more on
    // first use.
    synchronized (VERSION_CACHE_LOCK) {
      if (cachedSupportsRefetch == null) {
        try {
          ProcessResult result = runCommand(getTemporaryTarget(), VERSION.getCommands());
          cachedSupportsRefetch = GitVersionUtils.supportsRefetch(result.outputUTF8().trim());
        }
        catch (GitException e) {
          log.warn("Failed to determine git version for --refetch support check", e);
          cachedSupportsRefetch = false;
        }
      }
      return cachedSupportsRefetch;
    }
  }

  private String gitCommit(File target, String username, String email, String message) throws GitException {
    // Config the user email
    configUserEmail(target, email);
    // Config the user name
    runCommand(target, CONFIG_LOCAL.with("user.name", username));

    // Configure GPG signing if enabled
    boolean shouldSign = StringUtils.isNotEmpty(gpgSigningKey);
    if (shouldSign) {
      runCommand(target, CONFIG_LOCAL.with("user.signingkey", gpgSigningKey));
      // Preset the passphrase so GPG doesn't prompt.
      if (StringUtils.isNotEmpty(gpgPassphrase)) {
        presetGpgPassphrase();
      }
    }

    // Always override commit.gpgsign to prevent global config from enabling signing
    runCommand(target, CONFIG_LOCAL.with("commit.gpgsign", shouldSign ? "true" : "false"));

    // Commit all the changes.
    runCommand(target, COMMIT.with("-m", message));
    return getHeadRef(target);
  }

  private void presetGpgPassphrase() throws GitException {
    try {
      String keyGrip = getKeyGrip(gpgSigningKey);
      if (StringUtils.isEmpty(keyGrip)) {
        throw new GitException("Unable to get keyGrip for GPG key: " + gpgSigningKey);
      }
      String passphraseHex = toHex(gpgPassphrase);

      String gpgAgentExecutable = OSUtils.isOSWindows() ? "gpg-connect-agent.exe" : "gpg-connect-agent";
      NativeGitUtils nativeGitUtils = nativeGitUtilsProvider.get();
      List<String> presetCommand = nativeGitUtils.createCommandList(gpgAgentExecutable, Collections.emptyList());

      // The commands go through standard input, so the passphrase is not in the process arguments.
      new ProcessExecutor()
          .command(presetCommand)
          .redirectInput(new ByteArrayInputStream(("PRESET_PASSPHRASE " + keyGrip + " -1 " + passphraseHex + "\n/bye\n")
              .getBytes(StandardCharsets.UTF_8)))
          .timeout(timeout, TimeUnit.SECONDS)
          .readOutput(true)
          .execute();

      log.debug("GPG passphrase preset for key: {}", gpgSigningKey);
    }
    catch (IOException e) {
      throw new GitException("Failed to preset GPG passphrase: " + e.getMessage(), e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GitException("GPG passphrase preset was interrupted: " + e.getMessage(), e);
    }
    catch (TimeoutException e) {
      throw new GitException("GPG passphrase preset timed out: " + e.getMessage(), e);
    }
  }

  private String getKeyGrip(String keyId) throws GitException {
    try {
      String gpgExecutable = OSUtils.isOSWindows() ? "gpg.exe" : "gpg";
      NativeGitUtils nativeGitUtils = nativeGitUtilsProvider.get();
      List<String> command = nativeGitUtils.createCommandList(gpgExecutable,
          asList("--with-keygrip", "--list-secret-keys", keyId));

      ProcessResult result = new ProcessExecutor()
          .command(command)
          .timeout(timeout, TimeUnit.SECONDS)
          .readOutput(true)
          .execute();

      String output = result.outputUTF8();

      // The first "Keygrip = " line in the listing wins. Output without one fails with
      // GitException.
      for (String line : output.split("\r?\n")) {
        String trimmed = line.trim();
        if (trimmed.startsWith("Keygrip = ")) {
          return trimmed.substring("Keygrip = ".length()).trim();
        }
      }

      throw new GitException("Keygrip not found in GPG output for key: " + keyId);
    }
    catch (IOException e) {
      throw new GitException("Failed to get keygrip for GPG key: " + keyId, e);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GitException("Get keygrip operation was interrupted for key: " + keyId, e);
    }
    catch (TimeoutException e) {
      throw new GitException("Get keygrip operation timed out for key: " + keyId, e);
    }
  }

  /**
   * Each char becomes at least two uppercase hex digits. For example, "ab" gives "6162".
   */
  private String toHex(String input) {
    StringBuilder hex = new StringBuilder();
    for (char c : input.toCharArray()) {
      hex.append(String.format("%02X", (int) c));
    }
    return hex.toString();
  }

  ProcessResult configUserEmail(File targetDir, String email) throws GitException {
    // An empty email falls back to the OS-specific default email.
    if (Objects.equals("", email)) {
      email = nativeGitUtilsProvider.get().getOSSpecificDefaultEmail();
    }
    return runCommand(targetDir, CONFIG_LOCAL.with("user.email", email));
  }

  private String gitPush(File target) throws GitException {
    runCommand(target, PUSH.getCommands());
    return getHeadRef(target);
  }

  /**
   * The patterns file is overwritten in full each time. .git/info is created first because
   * Files.write does not create parent directories.
   */
  private void enableSparseCheckout(File target) throws GitException {
    runCommand(target, SPARSE_CHECKOUT.getCommands());

    File dotGit = new File(target, ".git");
    File info = new File(dotGit, "info");
    File sparse = new File(info, "sparse-checkout");

    try {
      if (!info.exists()) {
        boolean mkdirs = info.mkdirs();
        log.info("Created .git/info directory as it did not exist. Result: {}", mkdirs);
      }
      Files.write(sparse.toPath(), SPARSE_CHECKOUT_FILE_PATTERNS, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new GitException("Unable to write sparse checkout file", e);
    }
  }

  static int maxDescendantProcesses() {
    String raw = System.getenv(MAX_DESCENDANT_PROCESSES_ENV);
    if (raw == null) {
      raw = System.getProperty(MAX_DESCENDANT_PROCESSES_PROPERTY);
    }
    return parseLimit(raw);
  }

  /**
   * Parses a descendant-process limit: blank/absent falls back to the default; a
   * non-numeric or non-positive value is ignored with a warning (never throws into the clone path).
   */
  static int parseLimit(String raw) {
    if (StringUtils.isBlank(raw)) {
      return DEFAULT_MAX_DESCENDANT_PROCESSES;
    }
    try {
      int limit = Integer.parseInt(raw.trim());
      if (limit >= 1) {
        return limit;
      }
      log.warn("Ignoring non-positive descendant-process limit '{}', using default {}",
          raw, DEFAULT_MAX_DESCENDANT_PROCESSES);
    }
    catch (NumberFormatException e) {
      log.warn("Ignoring non-numeric descendant-process limit '{}', using default {}",
          raw, DEFAULT_MAX_DESCENDANT_PROCESSES);
    }
    return DEFAULT_MAX_DESCENDANT_PROCESSES;
  }

  /**
   * Executes a Git command in the target directory.
   *
   * @param target  target directory to execute command in
   * @param command command to be run
   * @return result of command
   * @throws GitException in case of timeout, invalid exit code, or generic error
   */
  private ProcessResult runCommand(final File target, final List<String> command) throws GitException {
    return runCommand(target, command, Collections.singletonList(EXIT_CODE_SUCCESS));
  }

  // Test-only seam to drive the watchdog-wrapped executor synchronously; not part of the public API.
  ProcessResult runWatchedCommandForTest(final File target, final List<String> command) throws GitException {
    return runCommand(target, command);
  }

  /**
   * Executes a Git command in the target directory, wrapping it with the descendant-process quota.
   *
   * @param target     target directory to execute command in
   * @param command    command to be run
   * @param exitValues exit value that will not throw an exception
   * @return result of command
   * @throws GitException in case of timeout, invalid exit code, or generic error
   */
  private ProcessResult runCommand(final File target, final List<String> command, final List<Integer> exitValues)
      throws GitException
  {
    // A fresh askpass script is written for every command and deleted in the finally block. Git
    // reads the token from the GIT_TOKEN environment variable through this script, so the token
    // never appears in the command line.
    File credentialFile = writeCredentialFile();

    // Environment
    Map<String, String> environment = new HashMap<>();
    environment.put("GIT_TOKEN", new String(token));
    environment.put("GIT_USERNAME", username);
    // GIT_TERMINAL_PROMPT=0 stops git from falling back to an interactive prompt when the askpass
    // script yields nothing, so a bad credential fails instead of hanging until the timeout.
    environment.put("GIT_TERMINAL_PROMPT", "0");
    environment.put("GIT_ASKPASS", credentialFile.getAbsolutePath());
    environment.put("SSH_ASKPASS", credentialFile.getAbsolutePath());
    environment.put("GIT_SSH_COMMAND", getGitSshCommand());

    NativeGitUtils nativeGitUtils = nativeGitUtilsProvider.get();
    List<String> commandWithExecutable = nativeGitUtils.createCommandList(gitExecutable, command);
    String commandMsg = String.join(" ", commandWithExecutable);
    String execId = UUID.randomUUID().toString();
    log.trace("COMMAND ({}): {}", execId, commandMsg);

    // The watchdog handle is captured via the after-start listener so a breach can be detected
    // even when the timeout propagates out of execute.
    AtomicReference<ProcessTreeWatchdog.Handle> handle = new AtomicReference<>();
    AtomicReference<Process> started = new AtomicReference<>();
    ProcessListener watchListener = new ProcessListener() {
      @Override
      public void afterStart(final Process process, final ProcessExecutor executor) {
        started.set(process);
        handle.set(PROCESS_TREE_WATCHDOG.watch(process, descendantProcessLimit));
      }
    };

    try {
      ProcessResult processResult = new ProcessExecutor().command(commandWithExecutable)
          .directory(target)
          .environment(environment)
          .timeout(timeout, TimeUnit.SECONDS)
          .stopper(ProcessTreeStopper.INSTANCE)
          .setMessageLogger(nativeGitLogger)
          .exitValues(exitValues.stream().mapToInt(i -> i).toArray())
          .readOutput(true)
          .addListener(watchListener)
          .execute();
      // The breach check runs even after a normal exit. A tree the watchdog killed can still end
      // with an accepted exit value, and that run has to surface as a runaway rather than as a
      // result.
      throwIfRunaway(handle.get(), started.get(), target, commandMsg);
      if (log.isTraceEnabled()) {
        String output = processResult.outputUTF8().trim();
        log.trace("OUTPUT ({}): {}", execId, output.isEmpty() ? "<no output>" : redactToken(output));
      }
      return processResult;
    }
    catch (RunawayLazyFetchException e) {
      // Already typed by the breach check above; propagate it unchanged.
      throw e;
    }
    catch (InvalidExitValueException e) {
      // A quota breach kills the process tree; surface the runaway rather than a plain exit-code error.
      throwIfRunaway(handle.get(), started.get(), target, commandMsg);
      log.debug("OUTPUT ERROR ({}): {}", execId, redactToken(e.getResult().outputUTF8().trim()));
      throw cleanGitException(
          String.format("Invalid exit code executing command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()),
          e);
    }
    catch (TimeoutException e) {
      // Give the killed process a moment to exit, remove the lock files it left behind, then check whether the
      // watchdog flagged a runaway before surfacing a plain timeout.
      awaitExit(started.get());
      removeStaleGitLocks(target);
      throwIfRunaway(handle.get(), started.get(), target, commandMsg);
      throw cleanGitException(
          String.format("Timed out running command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()), e);
    }
    catch (Exception e) {
      throwIfRunaway(handle.get(), started.get(), target, commandMsg);
      throw cleanGitException(
          String.format("Failed to run command '%s' in path '%s'.", commandMsg, target.getAbsolutePath()), e);
    }
    finally {
      // This cancel and the credential file delete below run on every path, including success, so
      // neither a watch nor a token script outlives the command.
      ProcessTreeWatchdog.Handle h = handle.get();
      if (h != null) {
        h.cancel();
      }
      credentialFile.delete();
    }
  }

  // Waits briefly for a killed git subprocess to exit so the following lock cleanup does not race a process
  // that still holds them. Bounded, and non-fatal if it never exits.
  private void awaitExit(final Process process) {
    // A null process means the command never started, so there is nothing to wait for.
    if (process == null) {
      return;
    }
    try {
      // The wait is bounded by KILL_SETTLE_MILLIS. A process still alive after that is left as is,
      // and lock cleanup goes ahead anyway.
      process.waitFor(KILL_SETTLE_MILLIS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  // Throws RunawayLazyFetchException when the watchdog flagged this command for overrunning the descendant
  // budget, after removing the stale git lock files the tree left behind. No-op for a normal run.
  private void throwIfRunaway(final ProcessTreeWatchdog.Handle handle, final Process process, final File target,
                              final String commandMsg)
      throws RunawayLazyFetchException
  {
    if (handle != null && handle.isRunawayDetected()) {
      awaitExit(process);
      // Lock cleanup happens before throwing so the caller's recovery, whether in place or by
      // re-clone, does not trip over locks the killed tree left behind.
      removeStaleGitLocks(target);
      throw new RunawayLazyFetchException(redactToken(String.format(
          "Runaway lazy fetch detected running '%s' against '%s'; aborted.", commandMsg, repositoryUrl)));
    }
  }

  /**
   * BatchMode=yes makes ssh fail instead of prompting for a host key confirmation or passphrase.
   */
  private String getGitSshCommand() {
    //Disable ssh prompt
    return OSUtils.isOSWindows() ? "ssh -o BatchMode=yes" : "ssh -oBatchMode=yes";
  }

  /**
   * Clean message, redacting the git token
   *
   * @param message base for the message
   * @param e       exception whose message gets the git token redacted
   * @return {@link GitException}
   */
  private GitException cleanGitException(String message, Exception e) {
    String newMessage = redactToken(e.getMessage());
    // The message is rewritten in place through reflection so the cause chain keeps the original
    // exception with the token redacted.
    try {
      Field f = Throwable.class.getDeclaredField("detailMessage");
      f.setAccessible(true);
      f.set(e, newMessage);
    }
    catch (NoSuchFieldException | IllegalAccessException | InaccessibleObjectException e1) {
      // When reflection fails or is refused (Java 17 does not open java.lang), the original
      // exception is not chained. Only its type, its redacted message and its stack trace are
      // carried over, so the unredacted text is never attached.
      String error = "An exception occurred but the git token was unable to be redacted so the exception has been suppressed\n"
          + "The original exception type was: "
          + e.getClass().getName()
          + "\nThe original exception message (with token redacted) was: "
          + newMessage
          + "\nThe original exception stacktrace was: ";
      RuntimeException rte = new RuntimeException(error);
      rte.setStackTrace(e.getStackTrace());
      return new GitException(message, rte);
    }
    return new GitException(message, e);
  }

  private File writeCredentialFile() throws GitException {
    try {
      // A null tempDir lets File.createTempFile use the JVM default temporary directory.
      File tempFile = File.createTempFile("nexus-iq-git-helper", OSUtils.isOSWindows() ? ".bat" : ".sh", tempDir);
      // The script variant is chosen by platform and by whether a username is set. An empty
      // username selects a token-only script.
      List<String> askpassContents = StringUtils.isEmpty(username) ? (OSUtils.isOSWindows() ? WINDOWS_TOKEN_CREDENTIAL_CONTENTS : NIX_TOKEN_CREDENTIAL_CONTENTS) : (OSUtils.isOSWindows() ? WINDOWS_USERNAME_TOKEN_CREDENTIAL_CONTENTS : NIX_USERNAME_TOKEN_CREDENTIAL_CONTENTS);
      Files.write(tempFile.toPath(), askpassContents, StandardCharsets.UTF_8);
      // The script must be executable for git to run it as GIT_ASKPASS or SSH_ASKPASS.
      tempFile.setExecutable(true);
      log.trace("Created credentials file: {}", tempFile.getAbsolutePath());
      return tempFile;
    }
    catch (IOException e) {
      throw new GitException("Unable to write Git Credential helper file", e);
    }
  }

  private static String redactToken(String message) {
    if (message == null) {
      return null;
    }
    // This matches the map form of the environment, for example "{GIT_TOKEN=abc, GIT_USERNAME=u}"
    // becomes "{GIT_TOKEN=<redacted>, GIT_USERNAME=u}". The value is cut at the first comma or
    // closing brace.
    return message.replaceAll("(GIT_TOKEN=).*?([,}])", "$1<redacted>$2");
  }

  /**
   * Sets the temporary directory to be used by this API.
   * Leaving it null (default value) will cause the default from the JVM
   * to be used.
   *
   * @param dir temporary directory to use for read/write operations
   */
  public void setTempDirectory(File dir) {
    // A null argument resets the temporary directory to the JVM default. A missing directory is
    // created. An existing regular file is rejected.
    if (dir != null) {
      if (dir.isFile()) {
        throw new RuntimeException(dir.getAbsolutePath() + " must be a directory.");
      }
      if (!dir.exists()) {
        try {
          Files.createDirectories(dir.toPath());
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
    this.tempDir = dir;
  }

  /**
   * Check if the remote url of an existing repo is differs from the one configured and update the repo
   * if http protocol is upgraded to ssh or vice-versa eg: http -> ssh, ssh -> http
   */
  private void checkAndUpdateRemoteUrl(final File target) throws GitException {
    ProcessResult commandResult = runCommand(target, GET_ORIGIN.getCommands());
    String remoteUrl = StringUtils.trim(commandResult.outputUTF8());
    // update remote url only if the repository name of the git repo is not changed
    if (!isRepoNameEqualsToConfiguredRepoName(remoteUrl)) {
      return;
    }

    // update the remote url if it differs from the one configured
    if ((isHttpCloneUrl(remoteUrl) && isSshCloneUrl(repositoryUrl) || isSshCloneUrl(remoteUrl)
        && isHttpCloneUrl(repositoryUrl))) {
      runCommand(target, SET_ORIGIN.with(repositoryUrl));
    }
  }

  private boolean isRepoNameEqualsToConfiguredRepoName(final String remoteUrl) {
    String remoteRepoName = getRepoNameFromUrl(remoteUrl);
    String configuredRepoName = getRepoNameFromUrl(repositoryUrl);
    // getRepoNameFromUrl returns null for an empty remote URL, so an empty origin never compares
    // equal and is never rewritten.
    return configuredRepoName.equals(remoteRepoName);
  }

  private String getRepoNameFromUrl(final String url) {
    if (StringUtils.isEmpty(url)) {
      return null;
    }

    String[] urlParts = url.split(URL_SEPARATOR);
    return urlParts[urlParts.length - 1].replace(GIT_SUFFIX, EMPTY_STRING);
  }

  private boolean isHttpCloneUrl(final String cloneUrl) {
    return cloneUrl.startsWith(HTTPS_PREFIX) || cloneUrl.startsWith(HTTP_PREFIX);
  }

  private boolean isSshCloneUrl(final String cloneUrl) {
    return cloneUrl.matches(SSH_REGEX) || cloneUrl.startsWith(SSH_PREFIX);
  }

  /**
   * Logs messages from zt-exec at debug level with the git token redacted from the format.
   */
  static class NativeGitMessageLogger
      implements MessageLogger
  {

    MessageLogger logger = DEBUG;

    @Override
    public void message(Logger log, String format, Object... arguments) {
      // Redaction applies to the format string. The arguments are passed through as given.
      logger.message(log, redactToken(format), arguments);
    }
  }
}
