/*
 * Collects commit-hash strategies in call order plus an optional fallback and logger, then builds
 * either the lone strategy itself or an aggregate over all of them. Every environment strategy
 * shares the builder's single Environment, so overrides reach them whichever order the calls come
 * in.
 */
package com.telralix.nexus.git.utils.commit;

import com.telralix.nexus.git.utils.Environment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.apache.commons.lang3.StringUtils;

public class CommitHashFinderBuilder {

    final Environment environment = new Environment();
    final List<CommitHashFinder> finders = new LinkedList<>();

    String fallback;
    Logger logger;

    public CommitHashFinderBuilder withEnvironmentVariableDefault() {
        finders.add(new EnvironmentVariableCommitHashFinder(environment));
        return this;
    }

    public CommitHashFinderBuilder withEnvironmentVariableNamed(String variableName) {
        finders.add(new EnvironmentVariableCommitHashFinder(environment, variableName));
        return this;
    }

    public CommitHashFinderBuilder withGitRepo() {
        finders.add(new JGitCommitHashFinder());
        return this;
    }

    public CommitHashFinderBuilder withGitRepoAtPath(String path) {
        finders.add(new JGitCommitHashFinder(path));
        return this;
    }

    public CommitHashFinderBuilder withFallBack(String fallbackCommitHash) {
        this.fallback = fallbackCommitHash;
        return this;
    }

    public CommitHashFinder build() {
        // With a blank fallback and exactly one strategy, the strategy is returned bare, so the
        // logger from withLogger goes unused and no discovery logging happens; a blank but
        // non-null fallback is still passed on when there are zero or several strategies.
        if(StringUtils.isBlank(fallback) && finders.size() == 1) {
            return finders.get(0);
        }

        return new AggregateCommitHashFinder(fallback, logger, finders.toArray(new CommitHashFinder[0]));
    }

    public CommitHashFinderBuilder withEnvironmentOverride(Map<String, String> environmentOverride) {
        this.environment.addEnvironmentOverrides(environmentOverride);
        return this;
    }

    public CommitHashFinderBuilder withLogger(Logger logger) {
        this.logger = logger;
        return this;
    }
}
