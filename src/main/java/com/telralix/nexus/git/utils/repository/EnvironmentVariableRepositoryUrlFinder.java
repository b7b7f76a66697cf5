/*
 * Reads the repository URL from one environment variable, GIT_URL by default, drops blank values
 * and passes the rest through RepositoryUrlFinderUtils.sanitizeUrl.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.clm.dto.model.ci.config.MetadataSource;
import com.telralix.nexus.git.utils.Environment;
import com.telralix.nexus.git.utils.ScmMetadataResult;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class EnvironmentVariableRepositoryUrlFinder implements RepositoryUrlFinder {

    static final String DEFAULT_ENV_VARIABLE = "GIT_URL";
    private final Environment environment;
    /**
     * Kept exactly as given, so a null or blank name passed to the two-argument constructor is
     * looked up and described as is rather than replaced by GIT_URL.
     */
    private final String envVariable;

    EnvironmentVariableRepositoryUrlFinder(Environment environment) {
        this(environment, DEFAULT_ENV_VARIABLE);
    }

    EnvironmentVariableRepositoryUrlFinder(Environment environment, String environmentVariableName) {
        this.environment = environment;
        this.envVariable = environmentVariableName;
    }

    @Override
    public Optional<String> tryGetRepositoryUrl() {
        return Optional.ofNullable(getEnvVariable(envVariable));
    }

    @Override
    public ScmMetadataResult tryGetRepositoryUrlWithSource() {
        Optional<String> url = tryGetRepositoryUrl();
        if (url.isPresent()) {
            return new ScmMetadataResult(url.get(), MetadataSource.ENVIRONMENT_VARIABLE);
        }
        return new ScmMetadataResult(null, null);
    }

    /**
     * Blank covers null, empty and whitespace-only values, e.g. GIT_URL="  " gives null and thus
     * an empty Optional upstream.
     */
    private String getEnvVariable(String name) {
        String value = environment.getVariable(name);

        if (StringUtils.isBlank(value)) {
            return null;
        } else {
            return RepositoryUrlFinderUtils.sanitizeUrl(value);
        }
    }

    @Override
    public String getDescription() {
        return "environment variable " + envVariable;
    }
}
