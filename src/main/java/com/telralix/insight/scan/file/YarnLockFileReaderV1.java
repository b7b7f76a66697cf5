/*
 * Reads a Yarn v1 lock file line by line as a small state machine. An unindented line opens an
 * entry whose key lists one or more specifiers; two-space lines set fields, and four-space lines
 * under "dependencies:" list the entry's children. Each time a new key starts, and once more at
 * the end, addEntry flushes the buffered entry. Entries that resolve to the same name and version
 * are merged into one NpmDependency, and the caller's maps are filled from every specifier to that
 * dependency and to its child keys.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependency;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

/**
 * Parser for the classic Yarn lock file format ("# yarn lockfile v1"):
 * <pre>
 * "@babel/code-frame@^7.0.0", "@babel/code-frame@^7.8.3":
 *   version "7.8.3"
 *   resolved "https://registry.yarnpkg.com/@babel/code-frame/-/code-frame-7.8.3.tgz"
 *   dependencies:
 *     "@babel/highlight" "^7.8.3"
 * </pre>
 */
class YarnLockFileReaderV1 extends AbstractYarnLockFileReader {
    private static final Logger log = LoggerFactory.getLogger(YarnLockFileReaderV1.class);

    /**
     * Entry fields sit at two spaces and dependency lines at four; indentation alone tells the
     * levels apart.
     */
    private static final String ENTRY_INDENT = "  ";
    private static final String DEPENDENCY_INDENT = "    ";

    private final List<String> lines;

    YarnLockFileReaderV1(final List<String> lines) {
        this.lines = lines;
    }

    @Override
    void parseDependencyData(final Map<String, NpmDependency> npmDependencyByNameSpecifier,
                             final Map<String, List<String>> directByNameSpecifier,
                             final Set<NpmDependency> dependencies) {
        // Keyed by name@version, so two lock entries that resolve to the same install share one
        // NpmDependency.
        final Map<String, NpmDependency> byIdVersion = new LinkedHashMap<>();
        // Buffered state of the entry being read; it stays null until the first key line, so
        // earlier indented lines are ignored.
        List<YarnSpecifier> specifiers = null;
        String version = null;
        List<String> directs = null;
        boolean inDependencies = false;
        for (final String line : lines) {
            // This also drops the "# yarn lockfile v1" header and any comment lines between
            // entries.
            if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
                continue;
            }
            if (!line.startsWith(" ")) {
                // Flushes the previous entry before the new key replaces its state. On the first
                // key, specifiers is still null and nothing is added.
                addEntry(specifiers, version, directs, byIdVersion, npmDependencyByNameSpecifier, directByNameSpecifier);
                specifiers = parseKey(line);
                version = null;
                directs = new ArrayList<>();
                inDependencies = false;
            } else if (specifiers == null) {
                continue;
            } else if (line.startsWith(DEPENDENCY_INDENT)) {
                if (inDependencies) {
                    // Four-space lines under any other block, such as optionalDependencies, are
                    // skipped because the flag is false there.
                    addDirect(line.trim(), directs);
                }
            } else if (line.startsWith(ENTRY_INDENT)) {
                final String[] keyValue = splitKeyValue(line.trim());
                // Every field line resets the flag, so the dependency block ends at the next
                // field. "dependencies:" has no space, so splitKeyValue returns it whole as the
                // key.
                inDependencies = "dependencies:".equals(keyValue[0]);
                if ("version".equals(keyValue[0])) {
                    // For the line version "7.8.3", the key is version and the value, unquoted, is
                    // 7.8.3.
                    version = keyValue[1];
                }
            }
        }
        // The last entry has no following key line, so it is flushed here.
        addEntry(specifiers, version, directs, byIdVersion, npmDependencyByNameSpecifier, directByNameSpecifier);
        dependencies.addAll(byIdVersion.values());
    }

    /**
     * Parses an entry key such as {@code "@babel/code-frame@^7.0.0", "@babel/code-frame@^7.8.3":};
     * specifiers that do not parse are dropped.
     */
    private List<YarnSpecifier> parseKey(final String line) {
        // The key is split on commas and each piece is trimmed and unquoted, so the example yields
        // @babel/code-frame@^7.0.0 and @babel/code-frame@^7.8.3. This relies on specifiers
        // containing no commas.
        final String key = StringUtils.removeEnd(line.trim(), ":");
        final List<YarnSpecifier> specifiers = new ArrayList<>();
        for (final String half : key.split(",")) {
            final Optional<YarnSpecifier> specifier =
                    YarnSpecifier.parse(NpmManifestFileReader.removeQuotes(half.trim()));
            if (specifier.isEmpty()) {
                log.debug("Unable to parse the name/specifier {} in {}.", half, key);
            } else {
                specifiers.add(specifier.get());
            }
        }
        return specifiers;
    }

    private void addDirect(final String dependencyLine, final List<String> directs) {
        final String[] nameSpecifier = splitKeyValue(dependencyLine);
        if (StringUtils.isAnyBlank(nameSpecifier[0], nameSpecifier[1])) {
            log.debug("Unable to determine the dependency packageId and/or specifier for {}.", dependencyLine);
            return;
        }
        final Optional<YarnSpecifier> child = YarnSpecifier.parse(nameSpecifier[0] + '@' + nameSpecifier[1]);
        if (child.isEmpty()) {
            log.debug("Unable to parse child dependency ref {}.", dependencyLine);
            return;
        }
        directs.add(child.get().canonicalKey());
    }

    /**
     * Splits {@code name value} where the name may be quoted; both come back without quotes.
     */
    private static String[] splitKeyValue(final String text) {
        // A quoted name ends just past its closing quote; an unquoted one ends at the first space.
        // For "a b" c, end is 5, giving the name a b and the value c.
        final int end = text.startsWith("\"") ? text.indexOf('"', 1) + 1 : text.indexOf(' ');
        // A missing closing quote gives end 0, and no space gives -1. A name with nothing after it
        // reaches the length. All three return the whole text as the key with an empty value.
        if (end <= 0 || end >= text.length()) {
            return new String[] {NpmManifestFileReader.removeQuotes(text), ""};
        }
        return new String[] {
                NpmManifestFileReader.removeQuotes(text.substring(0, end)),
                NpmManifestFileReader.removeQuotes(text.substring(end).trim())};
    }

    private void addEntry(final List<YarnSpecifier> specifiers, final String version, final List<String> directs,
                          final Map<String, NpmDependency> byIdVersion,
                          final Map<String, NpmDependency> npmDependencyByNameSpecifier,
                          final Map<String, List<String>> directByNameSpecifier) {
        // Null before the first key is read, empty when no specifier of the key parsed; either way
        // the entry is dropped.
        if (specifiers == null || specifiers.isEmpty()) {
            return;
        }
        // As in the v2 reader, the first specifier decides on local sources and on the name.
        final YarnSpecifier first = specifiers.get(0);
        if (first.isLocalProtocol()) {
            return;
        }
        // An entry without a version line cannot be placed under name@version and is dropped.
        if (StringUtils.isBlank(version)) {
            log.debug("Unable to determine the exact version for {}.", first.rawValue());
            return;
        }
        final NpmDependency npmDependency = byIdVersion.computeIfAbsent(first.installedIdentityName() + '@' + version,
                key -> new NpmDependency(first.installedIdentityName(), version));
        // All specifiers of the entry point to the same dependency and the same child list. If
        // entries are merged, each keeps the child list from its own entry.
        for (final YarnSpecifier specifier : specifiers) {
            npmDependencyByNameSpecifier.put(specifier.canonicalKey(), npmDependency);
            directByNameSpecifier.put(specifier.canonicalKey(), directs);
            npmDependency.specifiers.add(specifier.rawValue());
        }
    }
}
