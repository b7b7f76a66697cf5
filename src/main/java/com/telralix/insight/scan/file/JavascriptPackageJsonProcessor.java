/*
 * Reads the package.json that sits beside a given file, deserializes it with Gson into a
 * JavascriptScannerResult and, when that directory is a monorepo root, folds the dependency maps
 * of workspace member package.json files into the root result. When pnpm-lock.yaml is present,
 * members come from the "packages" list in pnpm-workspace.yaml; otherwise, or when that list is
 * empty, they come from the package.json "workspaces" field. Patterns are expanded against the
 * directory tree by a small glob matcher, and the shouldScanFile predicate is checked before each
 * package.json is read. Merging drops local specifiers such as workspace: or relative paths. For
 * pnpm roots, catalog: specifiers are then replaced with versions from the YAML catalogs.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.gson.Gson;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptPackageJsonProcessor {

    /**
     * Shared by all instances; it only parses pnpm-workspace.yaml into a JsonNode tree, where a
     * missing key yields a MissingNode rather than null.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());
    private final Logger log = LoggerFactory.getLogger(JavascriptPackageJsonProcessor.class);

    /**
     * Round-trips the file through JavascriptScannerResult, so the returned JSON holds only what
     * that class maps. Any failure, whether I/O or Gson parsing, is logged with the path and
     * rethrown unchecked with the original cause.
     */
    public String process(TFile packageJsonFile) {
        log.debug("Processing package.json file: {}", packageJsonFile.getAbsolutePath());
        try (Reader reader = new InputStreamReader(new TFileInputStream(packageJsonFile), StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            JavascriptScannerResult result = gson.fromJson(reader, JavascriptScannerResult.class);
            return gson.toJson(result);
        } catch (Exception e) {
            log.error("Failed to process package.json file: {}", packageJsonFile.getAbsolutePath());
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns null when the sibling has no parent, when there is no package.json file there, when
     * the predicate rejects it, or when an IOException occurs. Gson's unchecked parse exceptions
     * are not caught and reach the caller.
     */
    public JavascriptScannerResult readPackageJsonGivenSibling(TFile siblingFile,
                                                                Function<File, Boolean> shouldScanFile) {
        TFile parentFile = siblingFile.getParentFile();
        if (parentFile == null) {
            return null;
        }
        TFile packageJsonFile = new TFile(parentFile.getPath() + "/package.json");

        if (!packageJsonFile.isFile()) {
            return null;
        }

        // Verify that the package.json file should be scanned before trying to read it
        if (!shouldScanFile.apply(packageJsonFile)) {
            return null;
        }

        try (Reader reader = new InputStreamReader(new TFileInputStream(packageJsonFile), StandardCharsets.UTF_8)) {
            Gson gson = new Gson();
            JavascriptScannerResult result = gson.fromJson(reader, JavascriptScannerResult.class);

            // Gson yields null for an empty file; workspace handling is then skipped and null is
            // returned.
            if (result != null) {
                // The presence of a lock file alone selects the pnpm path. If pnpm-workspace.yaml
                // is absent, readPnpmWorkspaceConfig returns empty collections, so the
                // "workspaces" fallback below still applies.
                TFile pnpmLockFile = new TFile(parentFile, "pnpm-lock.yaml");
                if (pnpmLockFile.isFile()) {
                    PnpmWorkspaceConfig config = readPnpmWorkspaceConfig(parentFile);
                    if (!config.patterns.isEmpty()) {
                        aggregateWorkspaceDependenciesFromPatterns(result, packageJsonFile, config.patterns,
                                shouldScanFile);
                    }
                    // Runs after aggregation, so it resolves whatever maps the merge has set on
                    // result. For example, a member's "react": "catalog:" copied into the root
                    // becomes "^18.2.0" when the catalog maps react to ^18.2.0.
                    if (!config.defaultCatalog.isEmpty() || !config.namedCatalogs.isEmpty()) {
                        resolveCatalogReferences(result, config);
                    }
                    // Fall back to package.json "workspaces" when pnpm-workspace.yaml lists no packages
                    if (config.patterns.isEmpty() && result.getWorkspaces() != null) {
                        aggregateWorkspaceDependencies(result, packageJsonFile, shouldScanFile);
                    }
                } else if (result.getWorkspaces() != null) {
                    // Without pnpm-lock.yaml, only the package.json "workspaces" field can name
                    // members.
                    aggregateWorkspaceDependencies(result, packageJsonFile, shouldScanFile);
                }
            }

            return result;
        } catch (IOException e) {
            // An I/O failure is treated like a missing package.json: logged at debug level only.
            log.debug("Error reading from: {}", packageJsonFile.getPath(), e);
            return null;
        }
    }

    /**
     * Aggregates dependencies from workspace packages into the root package.json.
     * This method is called by readPackageJsonGivenSibling() when
     * workspace configuration is detected.
     */
    private void aggregateWorkspaceDependencies(JavascriptScannerResult rootPackageJson,
                                                 TFile rootPackageJsonFile,
                                                 Function<File, Boolean> shouldScanFile) {

        // An empty list results both when the field holds no string patterns and when it is
        // neither a list nor a map.
        List<String> workspacePatterns = extractWorkspacePatterns(rootPackageJson.getWorkspaces());
        if (workspacePatterns.isEmpty()) {
            return;
        }

        TFile rootDir = rootPackageJsonFile.getParentFile();
        List<TFile> workspacePackageJsons = resolveWorkspacePackageJsons(rootDir, workspacePatterns, shouldScanFile);
        log.debug("Found {} workspace packages for aggregation", workspacePackageJsons.size());

        // Members merge in the order the patterns list them and the directory listing returns
        // them, and a later member overwrites an earlier one for the same dependency name.
        for (TFile workspacePackageJson : workspacePackageJsons) {

            try (Reader reader = new InputStreamReader(new TFileInputStream(workspacePackageJson), StandardCharsets.UTF_8)) {

                Gson gson = new Gson();
                JavascriptScannerResult workspaceResult = gson.fromJson(reader, JavascriptScannerResult.class);

                mergeDependencies(rootPackageJson, workspaceResult);

            } catch (IOException e) {
                log.debug("Error reading workspace package.json: {}", workspacePackageJson.getPath(), e);
            }
        }
    }

    /**
     * Holds the parsed content of a pnpm-workspace.yaml file, including
     * workspace package patterns and catalog definitions.
     */
    private static class PnpmWorkspaceConfig {
        /**
         * The string entries of the YAML "packages" array; non-string items are dropped.
         */
        final List<String> patterns;
        /**
         * Package name to version for catalog: and catalog:default references, built from
         * "catalog" and then overridden by "catalogs.default".
         */
        final Map<String, String> defaultCatalog;
        /**
         * Keyed by catalog name, so a reference such as catalog:react17 looks up "react17" here.
         */
        final Map<String, Map<String, String>> namedCatalogs;

        /**
         * The fallback configs use immutable empty collections, and callers only call isEmpty and
         * get on these fields.
         */
        PnpmWorkspaceConfig(List<String> patterns, Map<String, String> defaultCatalog,
                            Map<String, Map<String, String>> namedCatalogs) {
            this.patterns = patterns;
            this.defaultCatalog = defaultCatalog;
            this.namedCatalogs = namedCatalogs;
        }
    }

    /**
     * Reads workspace config from pnpm-workspace.yaml in the given directory.
     */
    private PnpmWorkspaceConfig readPnpmWorkspaceConfig(TFile directory) {
        TFile pnpmWorkspaceFile = new TFile(directory, "pnpm-workspace.yaml");
        if (!pnpmWorkspaceFile.isFile()) {
            // A missing file yields an empty config, which leaves the caller on the package.json
            // "workspaces" fallback.
            return new PnpmWorkspaceConfig(Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());
        }

        try (Reader reader = new InputStreamReader(new TFileInputStream(pnpmWorkspaceFile), StandardCharsets.UTF_8)) {
            JsonNode rootNode = YAML_MAPPER.readTree(reader);
            // A null tree gives an empty config. A root that is not an object returns MissingNode
            // from path(), so every section below stays empty.
            if (rootNode == null) {
                return new PnpmWorkspaceConfig(Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());
            }

            // packages patterns
            List<String> patterns = new ArrayList<>();
            JsonNode packagesNode = rootNode.path("packages");
            if (!packagesNode.isMissingNode() && packagesNode.isArray()) {
                for (JsonNode pattern : packagesNode) {
                    if (pattern.isTextual()) {
                        patterns.add(pattern.asText());
                    }
                }
            }

            // default catalog
            Map<String, String> defaultCatalog = new HashMap<>();
            JsonNode catalogNode = rootNode.path("catalog");
            if (!catalogNode.isMissingNode() && catalogNode.isObject()) {
                // Values go through asText, so a numeric version such as 18 is stored as "18".
                catalogNode.fields().forEachRemaining(entry ->
                        defaultCatalog.put(entry.getKey(), entry.getValue().asText()));
            }

            // named catalogs (catalogs: { react17: {...}, react19: {...} })
            Map<String, Map<String, String>> namedCatalogs = new HashMap<>();
            JsonNode catalogsNode = rootNode.path("catalogs");
            if (!catalogsNode.isMissingNode() && catalogsNode.isObject()) {
                catalogsNode.fields().forEachRemaining(catalogEntry -> {
                    // A named catalog whose value is not a mapping is ignored.
                    if (catalogEntry.getValue().isObject()) {
                        Map<String, String> named = new HashMap<>();
                        catalogEntry.getValue().fields().forEachRemaining(entry ->
                                named.put(entry.getKey(), entry.getValue().asText()));
                        namedCatalogs.put(catalogEntry.getKey(), named);
                    }
                });
            }
            // A catalog named "default" under catalogs is the default catalog.
            defaultCatalog.putAll(namedCatalogs.getOrDefault("default", Map.of()));

            return new PnpmWorkspaceConfig(patterns, defaultCatalog, namedCatalogs);
        } catch (IOException e) {
            log.debug("Error reading pnpm-workspace.yaml: {}", pnpmWorkspaceFile.getPath(), e);
            return new PnpmWorkspaceConfig(Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());
        }
    }

    /**
     * Aggregates dependencies from pnpm workspace packages into the root package.json result.
     */
    private void aggregateWorkspaceDependenciesFromPatterns(JavascriptScannerResult rootPackageJson,
                                                             TFile rootPackageJsonFile,
                                                             List<String> workspacePatterns,
                                                             Function<File, Boolean> shouldScanFile) {

        TFile rootDir = rootPackageJsonFile.getParentFile();
        List<TFile> workspacePackageJsons = resolveWorkspacePackageJsons(rootDir, workspacePatterns, shouldScanFile);
        log.debug("Found {} pnpm workspace packages for aggregation under {}", workspacePackageJsons.size(), rootDir.getPath());

        for (TFile workspacePackageJson : workspacePackageJsons) {
            // Skip the root package.json (it's the one we're modifying)
            if (workspacePackageJson.getAbsolutePath().equals(rootPackageJsonFile.getAbsolutePath())) {
                continue;
            }

            try (Reader reader = new InputStreamReader(new TFileInputStream(workspacePackageJson), StandardCharsets.UTF_8)) {
                Gson gson = new Gson();
                JavascriptScannerResult workspaceResult = gson.fromJson(reader, JavascriptScannerResult.class);
                mergeDependencies(rootPackageJson, workspaceResult);
            } catch (IOException e) {
                log.debug("Error reading workspace package.json: {}", workspacePackageJson.getPath(), e);
            }
        }
    }

    private List<String> extractWorkspacePatterns(Object workspaces) {
        if (workspaces == null) {
            return Collections.emptyList();
        }

        List<String> patterns = new ArrayList<>();

        if (workspaces instanceof List) {
            @SuppressWarnings("unchecked") List<Object> workspacesList = (List<Object>) workspaces;
            for (Object item : workspacesList) {
                if (item instanceof String) {
                    patterns.add((String) item);
                }
            }
        } else if (workspaces instanceof Map) {

            @SuppressWarnings("unchecked") Map<String, Object> workspacesMap = (Map<String, Object>) workspaces;

            Object packagesField = workspacesMap.get("packages");
            if (packagesField instanceof List) {
                @SuppressWarnings("unchecked") List<Object> packagesList = (List<Object>) packagesField;
                for (Object item : packagesList) {
                    if (item instanceof String) {
                        patterns.add((String) item);
                    }
                }
            }
        }

        return patterns;
    }

    /**
     * Results are collected per pattern, so a directory matched by two patterns appears twice.
     * Merging it twice gives the same result, because putAll with the same entries is idempotent.
     */
    private List<TFile> resolveWorkspacePackageJsons(TFile rootDir, List<String> patterns,
                                                      Function<File, Boolean> shouldScanFile) {

        List<TFile> packageJsonFiles = new ArrayList<>();

        for (String pattern : patterns) {
            // Normalize the pattern: replace backslashes, remove trailing slash
            pattern = pattern.replace('\\', '/');
            if (pattern.endsWith("/")) {
                pattern = pattern.substring(0, pattern.length() - 1);
            }

            List<TFile> matchedDirs = resolvePattern(rootDir, pattern);

            for (TFile dir : matchedDirs) {
                TFile packageJson = new TFile(dir, "package.json");

                if (packageJson.isFile() && shouldScanFile.apply(packageJson)) {
                    packageJsonFiles.add(packageJson);
                }
            }
        }

        return packageJsonFiles;
    }

    private List<TFile> resolvePattern(TFile rootDir, String pattern) {
        List<TFile> matches = new ArrayList<>();

        if (!pattern.contains("*")) {
            TFile dir = new TFile(rootDir, pattern);
            if (dir.isDirectory()) {
                matches.add(dir);
            }
            return matches;
        }

        int firstWildcard = pattern.indexOf('*');
        int lastSlash = pattern.lastIndexOf('/', firstWildcard);

        String basePath = lastSlash > 0 ? pattern.substring(0, lastSlash) : "";
        String searchPattern = pattern.substring(lastSlash + 1);

        TFile baseDir = basePath.isEmpty() ? rootDir : new TFile(rootDir, basePath);

        if (!baseDir.isDirectory()) {
            return matches;
        }

        // "**" anywhere in the pattern turns on recursion below the base directory.
        boolean deepSearch = pattern.contains("**");
        findMatchingDirectories(baseDir, searchPattern, matches, deepSearch, 0);

        return matches;
    }

    /**
     * Each directory whose name matches is added and, when searching deeply, is also descended
     * into. The depth check stops descent after levels 0 through 10, which bounds the walk on deep
     * or cyclic trees.
     */
    private void findMatchingDirectories(TFile currentDir, String pattern,
                                          List<TFile> matches, boolean deepSearch, int currentDepth) {

        if (currentDepth > 10) {
            return;
        }

        // listFiles can return null, for example on an I/O error; that branch is simply not
        // explored.
        TFile[] files = currentDir.listFiles();
        if (files == null) {
            return;
        }

        for (TFile file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName();

                if (matchesPattern(dirName, pattern)) {
                    matches.add(file);
                }

                if (deepSearch || pattern.startsWith("**")) {
                    findMatchingDirectories(file, pattern, matches, deepSearch, currentDepth + 1);
                }
            }
        }
    }

    /**
     * The glob is turned into a regular expression that String.matches applies to the whole name.
     * '.' is escaped first so the dots added for '*' and '?' stay wildcards. For example, "pkg-*"
     * matches "pkg-ui" but not "my-pkg-ui".
     */
    private boolean matchesPattern(String name, String pattern) {
        if (pattern.equals("**") || pattern.equals("*")) {
            return true;
        }

        String regex = pattern
                .replace(".", "\\.")
                .replace("*", ".*")
                .replace("?", ".");

        return name.matches(regex);
    }

    /**
     * A null member (an empty file) contributes nothing. Each of the three maps is merged
     * independently.
     */
    private void mergeDependencies(JavascriptScannerResult root, JavascriptScannerResult workspace) {
        if (workspace == null) {
            return;
        }

        // Workspace-local references are filtered out during merge
        root.setDependencies(mergeDependencyMaps(root.getDependencies(), workspace.getDependencies()));
        root.setDevDependencies(mergeDependencyMaps(root.getDevDependencies(), workspace.getDevDependencies()));
        root.setOptionalDependencies(mergeDependencyMaps(root.getOptionalDependencies(), workspace.getOptionalDependencies()));
    }

    /**
     * Filters out internal monorepo/workspace references from dependency maps.
     */
    private Map<String, Object> filterWorkspaceReferences(Map<String, Object> dependencies) {
        // Filtering a copy leaves the member's own map untouched. Removing through values()
        // deletes the whole entry, and null values are kept.
        Map<String, Object> filtered = new HashMap<>(dependencies);
        filtered.values().removeIf(v -> v != null && isLocalProtocol(v.toString()));
        return filtered;
    }

    /**
     * Checks if a dependency version specifier is a local protocol reference
     * (workspace:, link:, file:, portal:, exec: or a relative/absolute path).
     */
    static boolean isLocalProtocol(String version) {
        // For example, "workspace:^1.0.0" and "../shared" count as local, while "^1.0.0" and
        // "catalog:" do not. Catalog references therefore survive merging and can be resolved
        // later.
        return version != null && (
                version.startsWith("workspace:") ||
                version.startsWith("link:") ||
                version.startsWith("file:") ||
                version.startsWith("portal:") ||
                version.startsWith("exec:") ||
                version.startsWith("./") ||
                version.startsWith("../") ||
                version.startsWith("/"));
    }

    /**
     * Both values are untyped, as deserialized. For example, root {a:1, b:2} and member {b:3,
     * c:"workspace:*"} filter to {b:3} and merge to {a:1, b:3}: the member wins on conflicts.
     */
    @SuppressWarnings("unchecked")
    private Object mergeDependencyMaps(Object root, Object workspace) {
        if (workspace == null) {
            return root;
        }

        // Filter workspace deps before merging
        Map<String, Object> filteredWorkspace = workspace instanceof Map
                ? filterWorkspaceReferences((Map<String, Object>) workspace)
                : null;

        if (root == null) {
            if (filteredWorkspace != null) {
                // Returns null when filtering leaves nothing, so an absent root map stays absent
                // instead of becoming an empty map.
                return filteredWorkspace.isEmpty() ? null : filteredWorkspace;
            }
            // A member value that is not a map is adopted unfiltered when the root has none.
            return workspace;
        }

        if (root instanceof Map && filteredWorkspace != null) {
            // A fresh map is built, so the root's previous map object is not modified.
            Map<String, Object> merged = new HashMap<>((Map<String, Object>) root);
            merged.putAll(filteredWorkspace);
            return merged;
        }

        // A root value that is not a map is kept as is, and the member's entries are dropped.
        return root;
    }

    /**
     * Resolves catalog: protocol references in a JavascriptScannerResult by replacing
     * them with actual version specifiers from the pnpm-workspace.yaml catalog definitions.
     */
    private void resolveCatalogReferences(JavascriptScannerResult result, PnpmWorkspaceConfig config) {
        // Only these three maps are rewritten, in place.
        resolveCatalogInMap(result.getDependencies(), config);
        resolveCatalogInMap(result.getDevDependencies(), config);
        resolveCatalogInMap(result.getOptionalDependencies(), config);
    }

    @SuppressWarnings("unchecked")
    private void resolveCatalogInMap(Object dependencies, PnpmWorkspaceConfig config) {
        // A null or non-map value has nothing to resolve.
        if (!(dependencies instanceof Map)) {
            return;
        }
        Map<String, Object> deps = (Map<String, Object>) dependencies;
        for (Map.Entry<String, Object> entry : deps.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            String strValue = value.toString();
            if (!strValue.startsWith("catalog:")) {
                continue;
            }

            // "catalog:" gives an empty name and "catalog:react17" gives "react17". Both the empty
            // name and "default" read the default catalog.
            String catalogName = strValue.substring("catalog:".length());
            String resolved = null;

            if (catalogName.isEmpty() || "default".equals(catalogName)) {
                // Default catalog: catalog: or catalog:default
                resolved = config.defaultCatalog.get(entry.getKey());
            } else {
                // Named catalog: catalog:react17
                Map<String, String> namedCatalog = config.namedCatalogs.get(catalogName);
                if (namedCatalog != null) {
                    resolved = namedCatalog.get(entry.getKey());
                }
            }

            // A reference with no matching catalog or entry keeps its catalog: text.
            if (resolved != null) {
                entry.setValue(resolved);
            }
        }
    }
}
