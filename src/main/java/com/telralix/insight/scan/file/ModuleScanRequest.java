/*
 * Collects one build module for scanning: who it is, where it lives and the session it belongs to,
 * plus its dependency graph and the files it reads and writes. Callers fill it through the chained
 * add methods. The getters hand back the live collections, not copies. Every collection is linked,
 * so iteration follows the order in which entries were added.
 */
package com.telralix.insight.scan.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A build module to scan: its kind, id and folder, its dependencies, and the files it consumes and
 * produces, each with the id its items carry.
 */
public class ModuleScanRequest {
    /**
     * Shared by every request of the same scan run.
     */
    private final ScanSession scanSession;
    private final String moduleKind;
    private final String moduleId;
    private final File moduleDir;
    private final File basedir;
    /**
     * Dependency id mapped to the ids of its children. Adding an id again replaces its child list
     * but keeps its original position.
     */
    private final Map<String, List<String>> dependencies = new LinkedHashMap<>();
    /**
     * A subset of the dependency ids. An id stays direct once added as direct, even if it is added
     * again with direct false.
     */
    private final Set<String> directDependencies = new LinkedHashSet<>();
    /**
     * File mapped to the id of the items read from it. The same file added twice keeps only the
     * later id.
     */
    private final Map<File, String> consumedFiles = new LinkedHashMap<>();
    private final Map<File, String> producedFiles = new LinkedHashMap<>();

    public ModuleScanRequest(final ScanSession scanSession, final String moduleKind, final String moduleId,
                             final File moduleDir, final File basedir) {
        this.scanSession = scanSession;
        this.moduleKind = moduleKind;
        this.moduleId = moduleId;
        this.moduleDir = moduleDir;
        this.basedir = basedir;
    }

    public ScanSession getScanSession() {
        return scanSession;
    }

    public String getModuleKind() {
        return moduleKind;
    }

    public String getModuleId() {
        return moduleId;
    }

    public File getModuleDir() {
        return moduleDir;
    }

    public File getBasedir() {
        return basedir;
    }

    /**
     * Dependency ids, each with the ids of its children.
     */
    public Map<String, List<String>> getDependencies() {
        // Changes made through this map show up in the request itself.
        return dependencies;
    }

    public Set<String> getDirectDependencies() {
        return directDependencies;
    }

    public Map<File, String> getConsumedFiles() {
        return consumedFiles;
    }

    public Map<File, String> getProducedFiles() {
        return producedFiles;
    }

    /**
     * childIds is stored as the same list object, so later changes to the caller's list are seen
     * here.
     */
    public ModuleScanRequest addDependency(final String id, final List<String> childIds, final boolean direct) {
        dependencies.put(id, childIds);
        if (direct) {
            directDependencies.add(id);
        }
        return this;
    }

    public ModuleScanRequest addConsumedFile(final File file, final String id) {
        consumedFiles.put(file, id);
        return this;
    }

    public ModuleScanRequest addProducedFile(final File file, final String id) {
        producedFiles.put(file, id);
        return this;
    }
}
