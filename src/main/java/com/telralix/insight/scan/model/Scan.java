package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One scan: its configuration, the summary counts and the module items kept in memory.
 */
public class Scan {
    private final ScanConfiguration configuration;
    private final ScanSummary summary = new ScanSummary();
    private final List<ProjectScanItem> items = new ArrayList<>();

    public Scan(final ScanConfiguration configuration) {
        this.configuration = configuration;
    }

    public ScanConfiguration getConfiguration() {
        return configuration;
    }

    public ScanSummary getSummary() {
        return summary;
    }

    public List<ProjectScanItem> getItems() {
        return items;
    }

    public void addItem(final ProjectScanItem item) {
        items.add(item);
    }
}
