package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.ProjectScanItem;

import java.io.File;
import java.io.IOException;

/**
 * Writes module items out as they are scanned; handed in by the library's caller through the scan
 * session.
 */
public interface ScanWriter {

    /**
     * Opened before the module's files are walked, so their items go under it.
     */
    void openProjectScanItem(ProjectScanItem item, File moduleDir) throws IOException;

    void closeProjectScanItem(File moduleDir) throws IOException;
}
