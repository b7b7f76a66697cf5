/*
 * Turns the flat entries of a yarn.lock into an npm dependency tree. A subclass parses the format
 * into three collections keyed by canonical specifier. read then attaches each entry's children,
 * picks the roots from the dependencies of the sibling package.json, and finally drops cycles.
 * Entries are shared objects, so a package required from several places is one node with several
 * parents.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;
import com.telralix.insight.scan.manifest.NpmDependency;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared part of the yarn.lock readers: links the entries the format reader found into a tree
 * whose roots are the dependencies of the package.json beside the lock file.
 */
abstract class AbstractYarnLockFileReader implements NpmManifestFileReader {
    private static final Logger log = LoggerFactory.getLogger(AbstractYarnLockFileReader.class);

    /**
     * Fills the three collections from the lock file.
     *
     * @param npmDependencyByNameSpecifier each entry's dependency under the canonical key of each
     *                                     of its specifiers ({@link YarnSpecifier#canonicalKey()})
     * @param directByNameSpecifier        the canonical keys of each entry's own dependencies, under
     *                                     the same keys
     * @param dependencies                 every dependency found, one per packageId and version
     */
    abstract void parseDependencyData(Map<String, NpmDependency> npmDependencyByNameSpecifier,
                                      Map<String, List<String>> directByNameSpecifier,
                                      Set<NpmDependency> dependencies);

    /**
     * The order is needed: children are linked before the roots are picked, and cycle filtering
     * runs last, over the finished graph.
     */
    @Override
    public NpmDependencies read(final TFile lockFile, final Function<File, Boolean> shouldScanFile) {
        final Map<String, NpmDependency> npmDependencyByNameSpecifier = new HashMap<>();
        // In lock file order, so that children keep the order the lock file lists them in.
        final Map<String, List<String>> directByNameSpecifier = new LinkedHashMap<>();
        // Keeps the dependencies in the order they were found.
        final Set<NpmDependency> dependencies = new LinkedHashSet<>();
        parseDependencyData(npmDependencyByNameSpecifier, directByNameSpecifier, dependencies);

        for (final Map.Entry<String, List<String>> entry : directByNameSpecifier.entrySet()) {
            // Specifiers that resolve to the same entry map to one NpmDependency, so children
            // added here appear under every such specifier.
            final NpmDependency parent = npmDependencyByNameSpecifier.get(entry.getKey());
            for (final String childKey : entry.getValue()) {
                final NpmDependency child = npmDependencyByNameSpecifier.get(childKey);
                // A child missing from the lock file is logged and skipped, so the tree simply
                // lacks that edge.
                if (child == null) {
                    log.debug("No entry for {} required by {} in {}.", childKey, entry.getKey(), lockFile);
                } else {
                    parent.dependencies.add(child);
                }
            }
        }

        final NpmDependencies npmDependencies = new NpmDependencies();
        final JavascriptScannerResult packageJson =
                new JavascriptPackageJsonProcessor().readPackageJsonGivenSibling(lockFile, shouldScanFile);
        // Without a package.json the result has no name or version, and transitive entries become
        // roots as well.
        if (packageJson == null) {
            // Without a package.json every entry of the lock file is a root.
            npmDependencies.dependencies.addAll(dependencies);
        } else {
            npmDependencies.name = packageJson.getName();
            npmDependencies.version = packageJson.getVersion();
            // A dependencies value that is not a Map gives no roots at all.
            if (packageJson.getDependencies() instanceof Map) {
                for (final Map.Entry<?, ?> entry : ((Map<?, ?>) packageJson.getDependencies()).entrySet()) {
                    final Optional<YarnSpecifier> specifier =
                            YarnSpecifier.parse(entry.getKey() + "@" + entry.getValue());
                    // Specifiers that fail to parse or use a local protocol never become roots.
                    final NpmDependency root = specifier.isEmpty() || specifier.get().isLocalProtocol()
                            ? null
                            : npmDependencyByNameSpecifier.get(specifier.get().canonicalKey());
                    if (root == null) {
                        log.debug("No entry for {}@{} in {}.", entry.getKey(), entry.getValue(), lockFile);
                    } else {
                        npmDependencies.dependencies.add(root);
                    }
                }
            }
        }
        NpmDependencies.filterCylicDependencies(npmDependencies);
        return npmDependencies;
    }
}
