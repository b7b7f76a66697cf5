/*
 * Reads a YAML-parsed Yarn lock file of the newer format into NpmDependency records and two lookup
 * maps. Each top-level entry key holds one or more comma-separated name/specifier halves and
 * yields one dependency with its resolved version. Every half's canonical key maps to that
 * dependency and to the entry's list of child keys. After all entries are read, dependencies
 * sharing packageId and version are merged into the first one seen, and the caller's set is
 * rebuilt from the merged ones.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

/**
 * Parser for new Yarn lock file format (v2 and over)
 */
class YarnLockFileReaderV2 extends AbstractYarnLockFileReader {
    private static final Logger log = LoggerFactory.getLogger(YarnLockFileReaderV2.class);

    /**
     * Tree from the YAML parse; its top-level fields are the lock entries walked by
     * parseDependencyData.
     */
    private final JsonNode jsonNode;

    YarnLockFileReaderV2(final JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    /**
     * Fills the three caller-owned collections in place; at the end, dependencies is cleared and
     * refilled with the merged records.
     */
    @Override
    void parseDependencyData(final Map<String, NpmDependency> npmDependencyByNameSpecifier,
                             final Map<String, List<String>> directByNameSpecifier,
                             final Set<NpmDependency> dependencies) {
        // Records which canonical keys each dependency was stored under, so the merge step can
        // repoint those keys at the surviving dependency.
        final Map<NpmDependency, List<String>> keysByDependency = new LinkedHashMap<>();
        final Iterator<Entry<String, JsonNode>> fieldIterator = jsonNode.fields();
        while (fieldIterator.hasNext()) {
            final Entry<String, JsonNode> field = fieldIterator.next();
            // properties starting with two underscores are skipped
            if (field.getKey().startsWith("__")) {
                continue;
            }
            // Examples: "@babel/helper-function-name@^7.8.3, @babel/helper-function-name@^7.9.5":
            final String[] nameSpecifiers = field.getKey().split(",");
            final List<YarnSpecifier> parsedHalves = new ArrayList<>(nameSpecifiers.length);
            for (final String half : nameSpecifiers) {
                final Optional<YarnSpecifier> opt = YarnSpecifier.parse(half.trim());
                if (opt.isEmpty()) {
                    log.debug("Unable to parse the name/specifier {} in {}.", half, field.getKey());
                } else {
                    parsedHalves.add(opt.get());
                }
            }
            if (parsedHalves.isEmpty()) {
                log.debug("No parseable name/specifier in {}.", field.getKey());
                continue;
            }
            // The first parsed half alone supplies the installed name and decides whether the
            // whole entry is skipped as local.
            final YarnSpecifier first = parsedHalves.get(0);
            if (first.isLocalProtocol()) {
                // e.g.
                // "test-configuration-script@file:./x/configuration-scripts/lib/lib-test-configuration-script":
                // version "dev"
                continue;
            }
            // path() yields a missing node rather than null, so an entry without a version fails
            // the isTextual check and is skipped.
            final JsonNode versionNode = field.getValue().path("version");
            if (!versionNode.isTextual()) {
                log.debug("Unable to determine the exact version for {}.", field);
                continue;
            }
            final String version = NpmManifestFileReader.removeQuotes(versionNode.asText().trim());
            if (StringUtils.isBlank(version)) {
                log.debug("Unable to determine the exact version for {}.", field);
                continue;
            }
            // Child keys come from the entry's dependencies map: each child's name and specifier
            // are joined with '@' and parsed like a key half, and children with non-text or blank
            // values are skipped.
            final List<String> directs = new ArrayList<>();
            final Iterator<Entry<String, JsonNode>> dependencyIterator = field.getValue().path("dependencies").fields();
            while (dependencyIterator.hasNext()) {
                final Entry<String, JsonNode> dependency = dependencyIterator.next();
                final String dependencyPackageId = NpmManifestFileReader.removeQuotes(dependency.getKey().trim());
                if (!dependency.getValue().isTextual()) {
                    log.debug("Unable to determine the dependency specifier for {}.", dependency);
                    continue;
                }
                final String dependencySpecifier =
                        NpmManifestFileReader.removeQuotes(dependency.getValue().asText().trim());
                if (StringUtils.isAnyBlank(dependencyPackageId, dependencySpecifier)) {
                    log.debug("Unable to determine the dependency packageId and/or specifier for {}.", dependency);
                    continue;
                }
                final Optional<YarnSpecifier> childParsed =
                        YarnSpecifier.parse(dependencyPackageId + '@' + dependencySpecifier);
                if (childParsed.isEmpty()) {
                    log.debug("Unable to parse child dependency ref {}@{}.", dependencyPackageId, dependencySpecifier);
                    continue;
                }
                directs.add(childParsed.get().canonicalKey());
            }
            final NpmDependency npmDependency = new NpmDependency(first.installedIdentityName(), version);
            dependencies.add(npmDependency);
            final List<String> keysForDep = new ArrayList<>(parsedHalves.size());
            for (final YarnSpecifier half : parsedHalves) {
                final String key = half.canonicalKey();
                // A later entry producing the same canonical key overwrites this mapping.
                npmDependencyByNameSpecifier.put(key, npmDependency);
                // The same directs list instance is stored under every key of this entry.
                directByNameSpecifier.put(key, directs);
                npmDependency.specifiers.add(half.rawValue());
                keysForDep.add(key);
            }
            keysByDependency.put(npmDependency, keysForDep);
        }
        // Deduplicate npm dependencies by packageId and version
        final Map<String, NpmDependency> dedupByIdVersion = new LinkedHashMap<>();
        for (final NpmDependency dep : dependencies) {
            final String key = dep.packageId + '@' + dep.version;
            final NpmDependency existing = dedupByIdVersion.get(key);
            if (existing == null) {
                dedupByIdVersion.put(key, dep);
            } else {
                existing.specifiers.addAll(dep.specifiers);
                for (final String specKey : keysByDependency.get(dep)) {
                    npmDependencyByNameSpecifier.put(specKey, existing);
                }
            }
        }
        // Values keep first-seen order, so only the merged-away duplicates drop out of
        // dependencies.
        final Set<NpmDependency> deduped = new LinkedHashSet<>(dedupByIdVersion.values());
        dependencies.clear();
        dependencies.addAll(deduped);
    }
}
