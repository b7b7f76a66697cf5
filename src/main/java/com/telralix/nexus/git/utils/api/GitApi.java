package com.telralix.nexus.git.utils.api;

import java.io.File;
import java.util.Map;

/**
 * Git operations on a working copy of one remote repository.
 */
public interface GitApi
{
  /**
   * Clones the repository into the empty target directory, or pulls into the repository already there,
   * checking out the given branch (sparse checkout).
   *
   * @param target target directory, empty for a new clone
   * @param branch branch to check out
   * @return hash of the commit checked out
   * @throws GitException if a git command fails
   */
  String cloneOrPullRepository(File target, String branch) throws GitException;

  /**
   * Like {@link #cloneOrPullRepository(File, String)}, but checks out the given commit of the branch.
   *
   * @param target     target directory, empty for a new clone
   * @param branch     branch the commit belongs to
   * @param commitHash full 40 character commit hash to check out
   * @return the commit hash checked out
   * @throws GitException if a git command fails
   */
  String cloneOrPullRepository(File target, String branch, String commitHash) throws GitException;

  /**
   * Creates a new branch from the current HEAD of the repository in the target and checks it out.
   *
   * @param target directory holding the repository
   * @param branch name of the new branch
   * @return hash of the HEAD commit
   * @throws GitException if the branch already exists or a git command fails
   */
  String branch(File target, String branch) throws GitException;

  /**
   * Commits all changes of tracked files in the target.
   *
   * @param target   directory holding the repository
   * @param username committer name
   * @param email    committer email
   * @param message  commit message
   * @return hash of the new commit
   * @throws GitException if there is nothing to commit or a git command fails
   */
  String commit(File target, String username, String email, String message) throws GitException;

  /**
   * Pushes the current HEAD to the branch of the same name at origin.
   *
   * @param target directory holding the repository
   * @return hash of the HEAD commit pushed
   * @throws GitException if a git command fails
   */
  String push(File target) throws GitException;

  /**
   * Lists the head commit of every branch of a remote repository.
   *
   * @param repositoryUrl URL of the remote repository
   * @return map of branch name to commit hash
   * @throws GitException if a git command fails
   */
  Map<String, String> getHeadCommitsForAllBranches(String repositoryUrl) throws GitException;

  /**
   * Finds the best common ancestor of two remote branches.
   *
   * @param target    directory holding the repository
   * @param branchOne first branch
   * @param branchTwo second branch
   * @return hash of the common ancestor commit, or null when the branches have none
   * @throws GitException if a git command fails
   */
  String getCommonAncestorCommit(File target, String branchOne, String branchTwo) throws GitException;
}
