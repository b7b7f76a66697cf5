/*
 * Stand-in for the NeuVector scanner wrapper (see stubs/README.md): it scans nothing.
 */
package com.neuvector.model;

public class ScanRepoReport {
    private final String registry;
    private final String repository;
    private final String tag;
    private ScanModule[] modules = new ScanModule[0];

    public ScanRepoReport(String registry, String repository, String tag) {
        this.registry = registry;
        this.repository = repository;
        this.tag = tag;
    }

    public ScanModule[] getModules() {
        return modules;
    }

    public void setModules(ScanModule[] modules) {
        this.modules = modules;
    }
}
