package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A build module, or the container of a file scan request: the file items found for it and, for a
 * module, its path and dependencies.
 */
public class ProjectScanItem {
    private final String kind;
    private final String id;
    private String path;
    private final List<Dependency> dependencies = new ArrayList<>();
    private final List<FileScanItem> items = new ArrayList<>();

    public ProjectScanItem(final String kind, final String id) {
        this.kind = kind;
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void addDependency(final Dependency dependency) {
        dependencies.add(dependency);
    }

    public List<FileScanItem> getItems() {
        return items;
    }

    public void addItem(final FileScanItem item) {
        items.add(item);
    }
}
