package com.telralix.insight.scan.model;

/**
 * Counts of a scan; each file scan adds its own counts to them.
 */
public class ScanSummary {
    private long archives;
    private long directories;
    private long files;
    private long classFiles;
    private long inaccessibleFiles;
    private long errorCount;

    public long getArchives() {
        return archives;
    }

    public void setArchives(final long archives) {
        this.archives = archives;
    }

    public long getDirectories() {
        return directories;
    }

    public void setDirectories(final long directories) {
        this.directories = directories;
    }

    public long getFiles() {
        return files;
    }

    public void setFiles(final long files) {
        this.files = files;
    }

    public long getClassFiles() {
        return classFiles;
    }

    public void setClassFiles(final long classFiles) {
        this.classFiles = classFiles;
    }

    public long getInaccessibleFiles() {
        return inaccessibleFiles;
    }

    public void setInaccessibleFiles(final long inaccessibleFiles) {
        this.inaccessibleFiles = inaccessibleFiles;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(final long errorCount) {
        this.errorCount = errorCount;
    }
}
