/*
 * Reads a whole file, which TrueZIP may locate inside an archive, into a UTF-8 string with any
 * leading byte-order mark removed.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

public class FileScannerResultProcessor {

    private final Logger log;

    public FileScannerResultProcessor(Logger log) {
        this.log = log;
    }

    public String process(TFile file) {
        log.debug("Processing file: {}", file.getAbsolutePath());
        // BOMInputStream drops a leading UTF-8 BOM, so the returned text never starts with it.
        try (InputStream inputStream = new BOMInputStream(new TFileInputStream(file))) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            // Read failures are rethrown unchecked, so callers get no checked exception.
            throw new RuntimeException(e);
        }
    }
}
