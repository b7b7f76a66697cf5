/*
 * Declares how an npm lock file becomes an NpmDependencies tree, with a filter that limits which
 * manifests beside it are read. It also holds the quote-stripping helper that the lock-file
 * readers share.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.manifest.NpmDependencies;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.function.Function;

/**
 * Reads an npm lock file into its dependency tree.
 */
interface NpmManifestFileReader {

    /**
     * @param lockFile       the lock file; the package.json beside it gives the root dependencies
     * @param shouldScanFile the scan's file filter, applied to that package.json and its workspaces
     */
    NpmDependencies read(TFile lockFile, Function<File, Boolean> shouldScanFile);

    /**
     * Drops one pair of surrounding double quotes.
     */
    static String removeQuotes(String value) {
        // The length check keeps a lone quote unchanged. Only the outer pair goes: "\"\"x\"\""
        // becomes "\"x\"". value must not be null.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
