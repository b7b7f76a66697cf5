/*
 * Two views of one table of archive extensions. getSupportedArchiveTypes returns the extensions as
 * a set, and getArchiveDetector binds the same lists to TrueZip drivers: zip to ZipDriver, the jar
 * family to JarDriver, tar to TarDriver and the gzip-compressed tars to TarGZipDriver. Both are
 * built from the four constant lists, so adding an extension to a list changes both results
 * together.
 */
package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The archive types the file scanner opens and walks into: the zip family and the tar family.
 */
public class SupportedArchiveTypes {

    private static final List<String> ZIP_TYPES = List.of("zip");

    /**
     * Zip archives whose entry names are UTF-8, as the jar format defines.
     */
    private static final List<String> JAR_TYPES = List.of("jar", "war", "ear", "aar");

    private static final List<String> TAR_TYPES = List.of("tar");

    /**
     * Both suffixes select the same driver; "tar.gz" is kept whole with its inner dot.
     */
    private static final List<String> TAR_GZIP_TYPES = List.of("tgz", "tar.gz");

    private final Logger log;

    public SupportedArchiveTypes() {
        this(LoggerFactory.getLogger(SupportedArchiveTypes.class));
    }

    public SupportedArchiveTypes(Logger log) {
        this.log = log;
    }

    /**
     * @param properties scan configuration properties, may be null
     * @return the file extensions (without the dot) of the supported archive types
     */
    public Set<String> getSupportedArchiveTypes(Properties properties) {
        // A LinkedHashSet keeps list order, so the result reads zip, jar, war, ear, aar, tar, tgz,
        // tar.gz, and an extension listed twice appears once.
        Set<String> types = new LinkedHashSet<>();
        types.addAll(ZIP_TYPES);
        types.addAll(JAR_TYPES);
        types.addAll(TAR_TYPES);
        types.addAll(TAR_GZIP_TYPES);
        return types;
    }

    /**
     * @param properties scan configuration properties, may be null
     * @return a TrueZip detector that opens the supported archive types as directories
     */
    public TArchiveDetector getArchiveDetector(Properties properties) {
        IOPoolLocator ioPool = IOPoolLocator.SINGLETON;
        // Starting from TArchiveDetector.NULL, which treats no suffix as an archive, leaves every
        // extension outside these four lists a plain file.
        TArchiveDetector detector = new TArchiveDetector(TArchiveDetector.NULL, new Object[][] {
            { suffixes(ZIP_TYPES), new ZipDriver(ioPool) },
            { suffixes(JAR_TYPES), new JarDriver(ioPool) },
            { suffixes(TAR_TYPES), new TarDriver(ioPool) },
            { suffixes(TAR_GZIP_TYPES), new TarGZipDriver(ioPool) } });
        log.debug("Archive types detected: {}", getSupportedArchiveTypes(properties));
        return detector;
    }

    // TrueZip takes a suffix list separated by '|'
    private static String suffixes(List<String> types) {
        // TAR_GZIP_TYPES gives "tgz|tar.gz".
        return String.join("|", types);
    }
}
