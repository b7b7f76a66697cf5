/*
 * Bundles the state that every part of one scan run shares: the Scan model, an optional writer,
 * and a map of variables that takes precedence over the process environment when a name is looked
 * up.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.util.Map;

/**
 * What a scan run shares: the scan, the caller's writer (may be null) and the session's own
 * variables.
 */
public class ScanSession {
    private final Scan scan;
    private final ScanWriter scanWriter;
    /**
     * Must not be null, since every lookup reads it first.
     */
    private final Map<String, String> envVars;

    public ScanSession(final Scan scan, final ScanWriter scanWriter, final Map<String, String> envVars) {
        this.scan = scan;
        this.scanWriter = scanWriter;
        this.envVars = envVars;
    }

    public Scan getScan() {
        return scan;
    }

    public ScanWriter getScanWriter() {
        return scanWriter;
    }

    /**
     * The session's own variable wins; otherwise the process environment's.
     */
    public String getEnvVar(final String name) {
        // A key mapped to null counts as absent and falls back to System.getenv, which itself
        // gives null for an unknown name.
        final String value = envVars.get(name);
        return value != null ? value : System.getenv(name);
    }
}
