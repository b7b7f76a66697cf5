/*
 * Opens a JGit repository for the finders: a non-blank path is taken as the .git directory itself;
 * otherwise environment variables such as GIT_DIR and an upward search from the current directory
 * locate it.
 */
package com.telralix.nexus.git.utils.common;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseJGitFinder {

    protected Repository getJGitRepository(String repositoryPath) throws IOException {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();

        if (!StringUtils.isBlank(repositoryPath)) {
            builder = builder.setGitDir(new File(repositoryPath));
        } else {
            builder = builder.readEnvironment().findGitDir();
        }

        return builder.build();
    }
}
