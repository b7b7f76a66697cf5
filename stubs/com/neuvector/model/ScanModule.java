/*
 * Stand-in for the NeuVector scanner wrapper (see stubs/README.md): it scans nothing.
 */
package com.neuvector.model;

public class ScanModule {
    private String source;

    public String getSource() {
        return source;
    }
}
