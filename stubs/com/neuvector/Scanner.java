/*
 * Stand-in for the NeuVector scanner wrapper (see stubs/README.md): it scans nothing.
 */
package com.neuvector;

import com.neuvector.model.Image;
import com.neuvector.model.NVScanner;
import com.neuvector.model.Registry;
import com.neuvector.model.ScanRepoReport;
import com.neuvector.model.ScanRepoReportData;

public class Scanner {

    public static ScanRepoReportData scanLocalImage(Image image, NVScanner nvScanner, String license) {
        return report(null, image.getRepository(), image.getTag());
    }

    public static ScanRepoReportData scanRegistry(Registry registry, NVScanner nvScanner, String license, boolean scanLayers) {
        return report(registry.getUrl(), registry.getRepository(), registry.getTag());
    }

    private static ScanRepoReportData report(String registry, String repository, String tag) {
        ScanRepoReportData data = new ScanRepoReportData();
        if (repository == null || repository.isEmpty()) {
            data.setError_message("No repository is named.");
        } else {
            data.setReport(new ScanRepoReport(registry, repository, tag));
        }
        return data;
    }
}
