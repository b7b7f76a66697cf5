/*
 * Reads the commit hash from one environment variable, GIT_COMMIT unless another name was given,
 * and pairs a found value with the ENVIRONMENT_VARIABLE source.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.Environment;
import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableCommitHashFinder implements CommitHashFinder {

    private final Environment environment;
    static final String DEFAULT_ENV_VARIABLE = "GIT_COMMIT";
    /**
     * Null or blank means use DEFAULT_ENV_VARIABLE; the choice is made on every lookup and in
     * getDescription, e.g. "  " reads GIT_COMMIT and describes itself as environment variable
     * GIT_COMMIT.
     */
    private final String overwriteEnvironmentVariable;

    EnvironmentVariableCommitHashFinder(Environment environment) {
        this(environment, null);
    }

    EnvironmentVariableCommitHashFinder(Environment environment, String environmentVariableName) {
        this.environment = environment;
        overwriteEnvironmentVariable = environmentVariableName;
    }

    @Override
    public Optional<String> tryGetCommitHash() {
        if( StringUtils.isBlank(overwriteEnvironmentVariable)) {
            // Only a null from getVariable yields empty; any other value is returned as read, with
            // no blank check or sanitizing.
            return Optional.ofNullable(environment.getVariable(DEFAULT_ENV_VARIABLE));
        } else {
            return Optional.ofNullable(environment.getVariable(overwriteEnvironmentVariable));
        }
    }

    @Override
    public ScmMetadataResult tryGetCommitHashWithSource() {
        Optional<String> hash = tryGetCommitHash();
        if (hash.isPresent()) {
            return new ScmMetadataResult(hash.get(), MetadataSource.ENVIRONMENT_VARIABLE);
        }
        return new ScmMetadataResult(null, null);
    }

    @Override
    public String getDescription() {
        return "environment variable " + (StringUtils.isBlank(overwriteEnvironmentVariable) ? DEFAULT_ENV_VARIABLE : overwriteEnvironmentVariable);
    }
}
