/*
 * Turns a file into a '/'-separated path relative to a base folder, so results look the same on
 * Windows and Unix.
 */
package com.telralix.insight.scan.file;

import java.io.File;
import java.nio.file.Path;

class ScanUtils {

    /**
     * The path of file below basedir with '/' separators ("" for basedir itself), or null when either
     * is null or file is not under basedir.
     */
    static String getRelativePath(final File file, final File basedir) {
        if (file == null || basedir == null) {
            return null;
        }
        // Normalising removes "." and ".." first, so base/a/../../x is found to lie outside base
        // rather than inside it.
        final Path filePath = file.toPath().toAbsolutePath().normalize();
        final Path basePath = basedir.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /base2/x is not under /base.
        if (!filePath.startsWith(basePath)) {
            return null;
        }
        return basePath.relativize(filePath).toString().replace(File.separatorChar, '/');
    }
}
