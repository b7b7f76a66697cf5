/*
 * Holds the package.json fields that Gson binds by name: the package name and version, which are
 * only read, and the dependency sections, which can be replaced. Because these are typed as
 * Object, the same class can take whatever JSON shape a section has. The setters are there so
 * those sections can be changed before the object is serialised again.
 */
package com.telralix.insight.scan.file;

/**
 * The package.json fields the scanner reads and writes back. The dependency sections and
 * workspaces keep whatever shape Gson reads them in (maps or lists).
 */
public class JavascriptScannerResult {
    /**
     * Name and version have no setters; they carry whatever the parsed file held, or null when the
     * field is absent.
     */
    private String name;
    private String version;
    private Object dependencies;
    private Object devDependencies;
    private Object optionalDependencies;
    /**
     * Workspaces may be a list of globs or an object, so it stays untyped like the dependency
     * sections.
     */
    private Object workspaces;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Object getDependencies() {
        return dependencies;
    }

    public void setDependencies(Object dependencies) {
        this.dependencies = dependencies;
    }

    public Object getDevDependencies() {
        return devDependencies;
    }

    public void setDevDependencies(Object devDependencies) {
        this.devDependencies = devDependencies;
    }

    public Object getOptionalDependencies() {
        return optionalDependencies;
    }

    public void setOptionalDependencies(Object optionalDependencies) {
        this.optionalDependencies = optionalDependencies;
    }

    public Object getWorkspaces() {
        return workspaces;
    }
}
