package com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.sqlite3;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.sqlite.SQLiteJDBCLoader;
import org.sqlite.util.LibraryLoaderUtil;

/**
 * Pre-stages sqlite-jdbc's bundled native library to a user-writable
 * location under {@code user.home} and points sqlite-jdbc's lookup at the
 * staged copy by setting the system properties {@value LIB_PATH_PROPERTY}
 * and {@value LIB_NAME_PROPERTY}.
 * <p>
 * This avoids depending on {@code java.io.tmpdir} for the native library,
 * which fails with an {@link UnsatisfiedLinkError} when that directory is
 * on a {@code noexec} mount.
 * <p>
 * On first use the native library is copied out of the JAR, made readable
 * and executable for all users, and {@value LIB_PATH_PROPERTY} is set to
 * its parent directory. If {@value LIB_PATH_PROPERTY} is already set, the
 * caller's configuration is left untouched.
 * </p>
 */
public final class SQLiteNativeBootstrap {

    private static final String LIB_PATH_PROPERTY = "org.sqlite.lib.path";
    private static final String LIB_NAME_PROPERTY = "org.sqlite.lib.name";

    /**
     * Volatile because setLogger is not synchronized, so a logger set on another thread is still
     * seen by ensureLoaded.
     */
    private static volatile Logger log;
    private static volatile boolean initialized;

    private SQLiteNativeBootstrap() {
    }

    /**
     * Wire up an SLF4J logger for diagnostic messages emitted by this
     * bootstrap. Safe to call at any time; passing {@code null} disables
     * diagnostic logging.
     *
     * @param logger an SLF4J logger, or {@code null} to disable
     */
    public static void setLogger(Logger logger) {
        log = logger;
    }

    /**
     * Ensure sqlite-jdbc is configured so its native library loads from a
     * pre-staged, executable location. Idempotent.
     */
    static synchronized void ensureLoaded() {
        if (initialized) {
            if (log != null) {
                log.debug("ensureLoaded() called again after successful initialization; no-op. Current {}='{}', {}='{}'",
                        LIB_PATH_PROPERTY, System.getProperty(LIB_PATH_PROPERTY),
                        LIB_NAME_PROPERTY, System.getProperty(LIB_NAME_PROPERTY));
            }
            return;
        }
        long startNanos = System.nanoTime();
        if (log != null) {
            log.debug("ensureLoaded() first invocation on thread '{}'; os.name='{}', os.arch='{}', java.io.tmpdir='{}', user.home='{}', java.library.path='{}', sqlite-jdbc version='{}'",
                    Thread.currentThread().getName(),
                    System.getProperty("os.name"),
                    System.getProperty("os.arch"),
                    System.getProperty("java.io.tmpdir"),
                    System.getProperty("user.home"),
                    System.getProperty("java.library.path"),
                    SQLiteJDBCLoader.getVersion());
        }
        String preexistingLibPath = System.getProperty(LIB_PATH_PROPERTY);
        // Only the path property is checked; a caller-set name property alone does not stop
        // staging, and it is overwritten.
        if (preexistingLibPath != null) {
            if (log != null) {
                log.debug("Detected pre-existing {}='{}' (and {}='{}'); leaving sqlite-jdbc native library discovery to the caller",
                        LIB_PATH_PROPERTY, preexistingLibPath,
                        LIB_NAME_PROPERTY, System.getProperty(LIB_NAME_PROPERTY));
            }
            initialized = true;
            return;
        }
        try {
            Path libFile = extractBundledNativeLib();
            // Both properties are set only after extraction succeeds, so any failure leaves them
            // unset for the default loader.
            System.setProperty(LIB_PATH_PROPERTY, libFile.getParent().toString());
            System.setProperty(LIB_NAME_PROPERTY, libFile.getFileName().toString());
            if (log != null) {
                log.debug("Pre-staged sqlite-jdbc {} native library; set {}='{}' and {}='{}' (elapsed {} ms)",
                        SQLiteJDBCLoader.getVersion(),
                        LIB_PATH_PROPERTY, libFile.getParent(),
                        LIB_NAME_PROPERTY, libFile.getFileName(),
                        elapsedMillis(startNanos));
            }
        } catch (IOException e) {
            // Fall back to sqlite-jdbc's default loader. We log but do not
            // throw.
            if (log != null) {
                log.warn("Failed to pre-stage sqlite-jdbc native library; falling back to sqlite-jdbc's default loader. Container scans of RPM-based images may fail with UnsatisfiedLinkError at org.sqlite.core.NativeDB._open_utf8 if java.io.tmpdir ({}) is on a noexec mount and a libsqlitejdbc.so exists on java.library.path.",
                        System.getProperty("java.io.tmpdir"), e);
            }
        }
        // Set even after an IOException, so a failed staging is not retried in this JVM and later
        // calls only log.
        initialized = true;
    }

    private static long elapsedMillis(long startNanos) {
        // Integer division truncates, e.g. 2,900,000 ns gives 2 ms.
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    /**
     * Extract the native library for the current OS+arch combination from
     * the sqlite-jdbc JAR to the user-owned cache directory. Reuses the
     * cached copy on subsequent invocations.
     */
    private static Path extractBundledNativeLib() throws IOException {
        String libName = LibraryLoaderUtil.getNativeLibName();
        String resourcePath = LibraryLoaderUtil.getNativeLibResourcePath() + "/" + libName;
        if (log != null) {
            log.debug("Resolved sqlite-jdbc native library classpath resource: '{}' (name '{}')", resourcePath, libName);
        }

        // ~/.sonatype/insight-scanner-native/sqlite/<version>/<libName>
        // The version is resolved at runtime via
        // `SQLiteJDBCLoader.getVersion()` rather than hardcoded, so the
        // cache is keyed on the sqlite-jdbc version in use.
        String userHome = System.getProperty("user.home");
        // An empty user.home would resolve the staging directory against the working directory, so
        // it is rejected; the IOException leads to the fallback.
        if (userHome == null || userHome.isEmpty()) {
            throw new IOException("Cannot stage sqlite-jdbc native library: user.home system property is not set");
        }
        // Keying on the version means an upgraded sqlite-jdbc extracts into a new directory; older
        // copies are left in place.
        Path targetDir = Paths.get(userHome, ".sonatype", "insight-scanner-native", "sqlite",
                SQLiteJDBCLoader.getVersion());
        // Checked before createDirectories, which makes the directory exist either way; the result
        // only feeds the log line.
        boolean targetDirExisted = Files.isDirectory(targetDir);
        Files.createDirectories(targetDir);
        if (log != null) {
            log.debug("Native library staging directory: '{}' ({})",
                    targetDir, targetDirExisted ? "reused existing" : "newly created");
        }
        Path targetFile = targetDir.resolve(libName);

        try (InputStream in = SQLiteNativeBootstrap.class.getResourceAsStream(resourcePath)) {
            // A missing resource for this OS and arch becomes an IOException, so ensureLoaded
            // falls back instead of failing.
            if (in == null) {
                throw new IOException("Bundled sqlite-jdbc native library not found on classpath: " + resourcePath);
            }
            // The size is found by reading the whole resource, so the first staging in a JVM reads
            // the bundled library twice.
            long bundledSize = availableAll(in);
            if (log != null) {
                log.debug("Bundled sqlite-jdbc native library is {} bytes (from classloader '{}')",
                        bundledSize, SQLiteNativeBootstrap.class.getClassLoader());
            }
            // Reuse the cached copy if it exists and has the same size
            // as the bundled resource. Cheap (no hash) but sufficient to
            // catch truncated writes.
            if (Files.exists(targetFile)) {
                long onDiskSize = Files.size(targetFile);
                // Only the length is compared: an on-disk file of equal length but different bytes
                // is reused as is.
                if (onDiskSize == bundledSize) {
                    if (log != null) {
                        log.debug("Cache hit: reusing previously extracted sqlite-jdbc native library at '{}' (size {} bytes)",
                                targetFile, bundledSize);
                    }
                    return targetFile;
                }
                if (log != null) {
                    log.debug("Cache miss: existing file at '{}' has {} bytes, expected {}; will overwrite",
                            targetFile, onDiskSize, bundledSize);
                }
            } else if (log != null) {
                log.debug("Cache miss: no existing file at '{}'; will extract", targetFile);
            }
            // The first stream was fully drained by availableAll to measure its size, so a second
            // stream is opened for the copy.
            try (InputStream copyIn = SQLiteNativeBootstrap.class.getResourceAsStream(resourcePath)) {
                // REPLACE_EXISTING lets a wrong-sized cached copy be overwritten; without it the
                // copy would throw FileAlreadyExistsException and fall back to the default loader.
                long copied = Files.copy(copyIn, targetFile, StandardCopyOption.REPLACE_EXISTING);
                if (log != null) {
                    log.debug("Extracted {} bytes from '{}' to '{}'", copied, resourcePath, targetFile);
                }
            }
        }

        // `false` on the `ownerOnly` argument (second param) means
        // "make readable/executable for all users, not just the owner".
        boolean readable = targetFile.toFile().setReadable(true, false);
        // The results are only logged; if permissions cannot be changed, the file is still
        // returned and used.
        boolean executable = targetFile.toFile().setExecutable(true, false);
        if (log != null) {
            log.debug("Applied permissions to '{}': setReadable={}, setExecutable={}",
                    targetFile, readable, executable);
        }
        return targetFile;
    }

    /** Drain an InputStream fully and return the total number of bytes read. */
    private static long availableAll(InputStream in) throws IOException {
        long total = 0;
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
        }
        return total;
    }

    /**
     * Reset internal state for unit tests. Not part of the public API.
     */
    static synchronized void resetForTests() {
        initialized = false;
        // The logger is cleared too, so a test that wants log output must call setLogger again
        // after a reset.
        log = null;
    }
}
