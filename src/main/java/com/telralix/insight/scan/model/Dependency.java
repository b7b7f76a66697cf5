package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dependency of a module by its id; direct when the module names it itself.
 */
public class Dependency {
    private String id;
    private boolean direct;
    private final List<Dependency> dependencies = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(final boolean direct) {
        this.direct = direct;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void addDependency(final Dependency dependency) {
        dependencies.add(dependency);
    }
}
