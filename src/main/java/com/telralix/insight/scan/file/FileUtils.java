/*
 * Two small helpers for the scanners in this package: one reads text through TrueZip, the other
 * spots Terraform plans.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    private static final String TERRAFORM_PLAN_EXTENSION = ".tfplan";

    private FileUtils() {
    }

    /**
     * Reads the lines of a file, which may sit inside an archive, as UTF-8.
     */
    static List<String> readLines(TFile file) {
        // TFileInputStream also opens entries inside archives. The stream is closed on both paths,
        // and an IOException is passed on unchecked.
        try (InputStream inputStream = new TFileInputStream(file)) {
            return IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Infrastructure-as-code files: Terraform plans.
     */
    static boolean isIacFile(File file) {
        // Tests the name suffix only, and is case-sensitive: "main.tfplan" matches, "main.TFPLAN"
        // does not.
        return file.getName().endsWith(TERRAFORM_PLAN_EXTENSION);
    }
}
