/*
 * Collects what a file scan needs: the session, the container item results go to, a base folder,
 * and the files with their recording path and id. Setters and addFile return this, so a request is
 * built in one chain. addFile only appends, so the same file can be listed twice.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ProjectScanItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Files to scan, each with the path its items are recorded under and the id they carry, and the
 * container the items are added to.
 */
public class FileScanRequest {
    private final ScanSession scanSession;
    private ProjectScanItem container;
    private File basedir;
    /**
     * Keeps the order of addition; getFiles hands out this live list.
     */
    private final List<FileItem> files = new ArrayList<>();

    public FileScanRequest(final ScanSession scanSession) {
        this.scanSession = scanSession;
    }

    public ScanSession getScanSession() {
        return scanSession;
    }

    public ProjectScanItem getContainer() {
        return container;
    }

    public FileScanRequest setContainer(final ProjectScanItem container) {
        this.container = container;
        return this;
    }

    public File getBasedir() {
        return basedir;
    }

    public FileScanRequest setBasedir(final File basedir) {
        this.basedir = basedir;
        return this;
    }

    public List<FileItem> getFiles() {
        return files;
    }

    /**
     * A null path lets the scanner record the file under its path relative to basedir.
     */
    public FileScanRequest addFile(final File file, final String path, final String id) {
        files.add(new FileItem(file, path, id));
        return this;
    }

    public static class FileItem {
        final File file;
        final String path;
        final String id;

        /**
         * Fields are package-private and read directly by the scanner in this package.
         */
        FileItem(final File file, final String path, final String id) {
            this.file = file;
            this.path = path;
            this.id = id;
        }
    }
}
