package com.telralix.insight.scan.model;

import java.util.Properties;

/**
 * The scan's configuration properties, such as the include and exclude patterns of the file scan.
 */
public class ScanConfiguration {
    private final Properties properties;

    public ScanConfiguration(final Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
