/*
 * Walks scan targets with a FileWalker and a FileVisitor, which feed each file into the current
 * scan session, and then adds this run's counters to the scan summary. One entry point takes a
 * plain list of files. Each file is visited under a path prefix taken from the item, or else from
 * its place relative to the base dir. The other entry point builds a ProjectScanItem for a module
 * with its declared dependency tree and walks the module's consumed and produced files into it.
 * Both entry points build an archive detector from the configuration properties, turn any
 * exception into one counted error and merge their Stats into the summary at the end.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.archive.SupportedArchiveTypes;
import com.telralix.insight.scan.hash.Digester;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;
import com.telralix.insight.scan.model.io.ScanWriter;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

@Named
public class FileScanner {
    /**
     * Held in a field so the three-argument constructor can supply its own logger, for example a
     * test logger.
     */
    private final Logger log;

    private final Anonymizer anonymizer;
    private final Digester digester;
    /**
     * When true, info-level messages about targets, configuration and file totals are skipped;
     * debug and error output still appears, and so do the ProgressIndicator reports.
     */
    private boolean quiet;

    @Inject
    public FileScanner(final Digester digester, final Anonymizer anonymizer) {
        this(digester, anonymizer, LoggerFactory.getLogger(FileScanner.class));
    }

    public FileScanner(final Digester digester, final Anonymizer anonymizer, Logger logger) {
        this.digester = digester;
        this.anonymizer = anonymizer;
        this.log = logger;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public FileScanner setQuiet(final boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    public void scan(final FileScanRequest request) {
       final Scan scan = request.getScanSession().getScan();

        // Counters for this call only; they are added to the scan summary at the end whether or
        // not the walk succeeded.
        Stats stats = new Stats();
        try {

            // testable check
            if(simulateExceptionForTests != null) {
                // Thrown inside the try, so it follows the same path as a real failure: it is
                // logged and counted as a single error.
                throw simulateExceptionForTests;
            }

            final TArchiveDetector detector = getArchiveDetector(scan.getConfiguration());
            log.debug("Using archive detector {}", detector);

            if (!quiet) {
                logScanRequestConfiguration(request );
            }

            // A single walker is shared by all items, so the count logged after the loop is the
            // total across every target; the temp dir is null when WORKSPACE_TMP is unset.
            FileWalker walker = new FileWalker(getTempDir(request.getScanSession()));

            // The try-with-resources stops the progress timer when the loop ends or throws, so no
            // reports continue after the scan.
            try( ProgressIndicator progressIndicator = new ProgressIndicator(walker); ) {

                for (final FileScanRequest.FileItem item : request.getFiles()) {

                    if (!quiet) {
                        log.info("{} Starting scanning target: {}",  getFormatedCurrentDateTime(), getFilePathForLog(item.file));
                    }
                    File file = item.file;

                    // insure we have an absolute path
                    // skip container files since TFile converts the containers to canonical files (follows all symlinks to the real file)
                    // absolute only skips the remaining links and will fail on container paths
                    // similar (but slightly different) issue with IaC files and TrueZip
                    if(!AbstractContainerFileProcessor.isContainerFile(file) && !FileUtils.isIacFile(file)) {  // if it's not a container file
                        // Only ordinary files are made absolute; container and IaC files keep the
                        // path as given, because TFile resolves them itself.
                        file = file.getAbsoluteFile();
                    }

                    // An explicit item.path wins; otherwise the prefix is the path relative to the
                    // base dir, or the bare file name when no relative path can be formed.
                    final FileVisitor visitor =
                            new FileVisitor(request.getScanSession(), request.getContainer(), item.path != null ? item.path : getPrefix(file, request.getBasedir()), item.id, false, stats,
                                    digester, anonymizer, log);

                    walker.walk(new TFile(file, detector), visitor);

                    log.debug("{} Finished scanning target: {}", getFormatedCurrentDateTime(), getFilePathForLog(item.file));
                }
                if (!quiet) {
                    log.info("{} Scanned {} total files", getFormatedCurrentDateTime(), walker.getFileCount());
                }
            }
        }
        catch (final Exception e) {
            // Any exception aborts the remaining items of the request and adds exactly one to the
            // error count, however many items were left.
            log.error(e.getMessage());
            log.error( "Error details:", e );
            stats.errorCount.incrementAndGet();
        }

        // Runs on both the success and the failure path, so partial counts from an aborted walk
        // are still recorded.
        updateSummary(scan.getSummary(), stats);
    }

    private String getFormatedCurrentDateTime() {
        // Produces ISO-8601 local time with milliseconds and a UTC offset; a new formatter is
        // built on each call.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(ZonedDateTime.now());
    }

    private void logScanRequestConfiguration(final FileScanRequest request) {

        for (final FileScanRequest.FileItem item : request.getFiles()) {
            log.info("Scan target: {}", getFilePathForLog(item.file));
        }

        // let's show here the configuration that is being used so we know exactly what we are doing
        Properties configurationProperties = request.getScanSession().getScan().getConfiguration().getProperties();
        log.info("Scan configuration properties:");
        log.info("   dirExcludes={}", configurationProperties.getProperty("dirExcludes"));
        log.info("   dirIncludes={}", configurationProperties.getProperty("dirIncludes"));
        log.info("   fileExcludes={}", configurationProperties.getProperty("fileExcludes"));
        log.info("   fileIncludes={}", configurationProperties.getProperty("fileIncludes"));

    }

    /**
     * Applies the same container/IaC rule as the scan loop, so logged paths match the path
     * actually walked.
     */
    String getFilePathForLog(File file) {

        // skip container files since TFile converts the containers to canonical files (follows all symlinks to the real file)
        // absolute only skips the remaining links and will fail on container paths
        // similar (but slightly different) issue with IaC files and TrueZip
        String retval = file.getPath();
        if(!AbstractContainerFileProcessor.isContainerFile(file) && !FileUtils.isIacFile(file)) {  // if it's not a container file or IaC file
            retval = file.getAbsoluteFile().getPath();
        }
        return retval;

    }

    /**
     * Scans a single module: it registers its project item and dependencies first, then walks its
     * consumed files and then its produced files into that item.
     */
    public void scan(final ModuleScanRequest request) {
        final Scan scan = request.getScanSession().getScan();

        Stats stats = new Stats();
        try {

            // testable check
            if(simulateExceptionForTests != null) {
                throw simulateExceptionForTests;
            }

            final TArchiveDetector detector = getArchiveDetector(scan.getConfiguration());
            log.debug("Using archive detector {}", detector);

            final ScanWriter writer = request.getScanSession().getScanWriter();

            final ProjectScanItem projectItem = new ProjectScanItem(request.getModuleKind(), request.getModuleId());
            // Falls back to the directory name when no relative path exists; it stays null only
            // when the module dir itself is null.
            String modulePath = ScanUtils.getRelativePath(request.getModuleDir(), request.getBasedir());
            if (modulePath == null && request.getModuleDir() != null) {
                modulePath = request.getModuleDir().getName();
            }
            projectItem.setPath(modulePath);
            //Add module level dependencies if present before we process files
            for (Map.Entry<String, List<String>> entry : request.getDependencies().entrySet()) {
                final String id = entry.getKey();
                boolean direct = request.getDirectDependencies().contains(id);
                Dependency dep = new Dependency();
                dep.setId(id);
                dep.setDirect(direct);
                List<String> moduleDepList = entry.getValue();
                if (moduleDepList != null && !moduleDepList.isEmpty()) {
                    for (String childId : moduleDepList) {
                        Dependency depItem = new Dependency();
                        depItem.setId(childId);
                        dep.addDependency(depItem);
                    }
                }
                projectItem.addDependency(dep);
            }

            // Without a writer the item is kept in the in-memory scan; with one, the item is
            // opened here and closed at the end, after every file has been walked into it.
            if (writer == null) {
                scan.addItem(projectItem);
            } else {
                writer.openProjectScanItem(projectItem, request.getModuleDir());
            }
            final Path tempDir = getTempDir(request.getScanSession());
            // Consumed files are visited under just their file name with the flag set to true, and
            // each file gets its own FileWalker.
            for (final Map.Entry<File, String> entry : request.getConsumedFiles().entrySet()) {
                final File file = entry.getKey();
                final String id = entry.getValue();
                final FileVisitor visitor =
                    new FileVisitor(request.getScanSession(), projectItem, file.getName(), id, true, stats, digester, anonymizer, log);
                new FileWalker(tempDir).walk(new TFile(file, detector), visitor);
            }

            for (final Map.Entry<File, String> entry : request.getProducedFiles().entrySet()) {
                final File file = entry.getKey();
                final String id = entry.getValue();
                final FileVisitor visitor =
                    new FileVisitor(request.getScanSession(), projectItem, getPrefix(file, request.getBasedir()), id, stats, digester, anonymizer, log);
                new FileWalker(tempDir).walk(new TFile(file, detector), visitor);
            }
            // writer flush components of the scan
            if (writer != null) {
                writer.closeProjectScanItem(request.getModuleDir());
            }
        }
        catch (final Exception e) {
            log.error(e.getMessage());
            log.error( "Error details:", e );
            stats.errorCount.incrementAndGet();
        }

        updateSummary(scan.getSummary(), stats);
    }

    /**
     * Adds to the existing totals instead of replacing them, so repeated scans, such as one per
     * module, accumulate into the same summary.
     */
    private void updateSummary(final ScanSummary summary, final Stats stats) {
        summary.setArchives(summary.getArchives() + stats.archives.get());
        summary.setDirectories(summary.getDirectories() + stats.directories.get());
        summary.setFiles(summary.getFiles() + stats.files.get());
        summary.setClassFiles(summary.getClassFiles() + stats.classFiles.get());
        summary.setInaccessibleFiles(summary.getInaccessibleFiles() + stats.inaccessibleFiles.get());
        summary.setErrorCount(summary.getErrorCount() + stats.errorCount.get());
    }

    /**
     * Returns null when the session's WORKSPACE_TMP variable is blank or unset; FileWalker
     * receives that null as it is.
     */
    private Path getTempDir(final ScanSession scanSession) {
        final String workspaceTmp = scanSession.getEnvVar("WORKSPACE_TMP");
        if (StringUtils.isNotBlank(workspaceTmp)) {
            return Paths.get(workspaceTmp);
        }
        return null;
    }

    private TArchiveDetector getArchiveDetector(final ScanConfiguration config) {
        // A new SupportedArchiveTypes is built on each call from the current configuration
        // properties.
        return new SupportedArchiveTypes(this.log).getArchiveDetector(config.getProperties());
    }

    /**
     * Return prefix to use for file. Attempts to use relative path of file against basedir to maintain original folder
     * structure.
     */
    static String getPrefix(final File file, final File basedir) {
        // A null file gives a null prefix; a null base dir, or a file with no relative path to it,
        // falls back to the file name.
        if (file == null) {
            return null;
        }
        String prefix = basedir != null ? ScanUtils.getRelativePath(file, basedir) : null;
        if (prefix == null) {
            prefix = file.getName();
        }
        return prefix;
    }

    // **************************************************************************
    // only for testing
    // **************************************************************************
    // you can create conditions under which this would be thrown to verify exception handling works as expected
    private Exception simulateExceptionForTests = null;
    /**
     * Once set, every later scan call throws this exception and records one error until the field
     * is set back to null.
     */
    public void setSimulateExceptionForTests(Exception simulateExceptionForTests) {
        this.simulateExceptionForTests = simulateExceptionForTests;
    }

    // **************************************************************************
    // Inner Classes
    // **************************************************************************

    private class ProgressIndicator implements AutoCloseable {
        private final Timer progressTimer;
        ProgressIndicator(FileWalker fileWalker) {
            // A daemon timer, so a report thread left running cannot keep the JVM alive.
            this.progressTimer = new Timer(getClass().getSimpleName(), true);
            // The first report comes after five seconds and then every five seconds; it reads the
            // walker's count from the timer thread.
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    log.info("{} Scanned {} files so far", getFormatedCurrentDateTime(), fileWalker.getFileCount());
                }
            }, 5000, 5000);
        }
        @Override
        public void close() {
            // Cancelling stops all future reports; a report already running may still finish.
            progressTimer.cancel();
        }
    }
}
