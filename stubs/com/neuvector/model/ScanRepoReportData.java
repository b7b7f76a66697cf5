/*
 * Stand-in for the NeuVector scanner wrapper (see stubs/README.md): it scans nothing.
 */
package com.neuvector.model;

public class ScanRepoReportData {
    private ScanRepoReport report;
    private String error_message;

    public ScanRepoReport getReport() {
        return report;
    }

    public void setReport(ScanRepoReport report) {
        this.report = report;
    }

    public String getError_message() {
        return error_message;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }
}
