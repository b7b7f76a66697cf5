/*
 * Checks that FileScannerResultProcessor strips a leading UTF-8 byte order mark and returns the
 * rest of the file as text.
 */
package com.telralix.insight.scan.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.schlichtherle.truezip.file.TFile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class FileScannerResultProcessorTest {

    @Test
    void dropsLeadingByteOrderMark(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("result.json");
        // The three leading bytes are the byte order mark. The two bytes between the quotes must
        // come back as one character, so the rest is decoded as UTF-8.
        Files.write(file, new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '{', '"', 0xC3 - 256, 0xA9 - 256, '"', '}'});

        String text = new FileScannerResultProcessor(LoggerFactory.getLogger(getClass())).process(new TFile(file.toFile()));

        assertEquals("{\"\u00e9\"}", text);
    }
}
