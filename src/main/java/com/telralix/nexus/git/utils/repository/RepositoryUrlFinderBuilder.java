/*
 * Assembles repository-URL strategies in the order its with... methods are called, plus an
 * optional fallback and logger, and builds a single strategy or an aggregate over them. All
 * environment strategies read the one Environment owned by the builder, so withEnvironmentOverride
 * affects them regardless of call order.
 */
package com.telralix.nexus.git.utils.repository;

import com.telralix.nexus.git.utils.Environment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.apache.commons.lang3.StringUtils;

public class RepositoryUrlFinderBuilder {

    final Environment environment = new Environment();
    final List<RepositoryUrlFinder> finders = new LinkedList<>();

    String fallback;
    Logger logger;

    public RepositoryUrlFinderBuilder withEnvironmentVariableDefault() {
        finders.add(new EnvironmentVariableRepositoryUrlFinder(environment));
        return this;
    }

    public RepositoryUrlFinderBuilder withEnvironmentVariableNamed(String variableName) {
        finders.add(new EnvironmentVariableRepositoryUrlFinder(environment, variableName));
        return this;
    }

    public RepositoryUrlFinderBuilder withGitRepo() {
        finders.add(new JGitRepositoryUrlFinder());
        return this;
    }

    public RepositoryUrlFinderBuilder withGitRepoAtPath(String path) {
        finders.add(new JGitRepositoryUrlFinder(path));
        return this;
    }

    public RepositoryUrlFinderBuilder withFallBack(String fallbackRepositoryUrl) {
        this.fallback = fallbackRepositoryUrl;
        return this;
    }

    public RepositoryUrlFinder build() {
        // One strategy and a blank fallback return that strategy unwrapped, leaving the logger
        // unused; zero strategies and a null fallback build an aggregate that always reports
        // nothing.
        if(StringUtils.isBlank(fallback) && finders.size() == 1) {
            return finders.get(0);
        }

        return new AggregateRepositoryUrlFinder(fallback, logger, finders.toArray(new RepositoryUrlFinder[0]));
    }

    public RepositoryUrlFinderBuilder withEnvironmentOverride(Map<String, String> environmentOverride) {
        this.environment.addEnvironmentOverrides(environmentOverride);
        return this;
    }

    public RepositoryUrlFinderBuilder withLogger(Logger logger) {
        this.logger = logger;
        return this;
    }
}
