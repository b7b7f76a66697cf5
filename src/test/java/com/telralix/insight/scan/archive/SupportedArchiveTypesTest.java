package com.telralix.insight.scan.archive;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SupportedArchiveTypesTest {

    @TempDir
    Path tmp;

    @Test
    void detectorOpensZipAndTarFamilies() throws Exception {
        assertEquals(Set.of("zip", "jar", "war", "ear", "aar", "tar", "tgz", "tar.gz"),
            new SupportedArchiveTypes().getSupportedArchiveTypes(null));

        Path jar = tmp.resolve("lib.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("A.class"));
            zip.write(1);
        }
        Files.writeString(tmp.resolve("readme.txt"), "text");
        Process tar = new ProcessBuilder("tar", "czf", "app.tar.gz", "readme.txt").directory(tmp.toFile()).start();
        assertEquals(0, tar.waitFor());

        TArchiveDetector detector = new SupportedArchiveTypes().getArchiveDetector(null);
        try {
            assertArrayEquals(new String[] { "A.class" }, new TFile(jar.toFile(), detector).list());
            assertArrayEquals(new String[] { "readme.txt" }, new TFile(tmp.resolve("app.tar.gz").toFile(), detector).list());
            assertFalse(new TFile(tmp.resolve("readme.txt").toFile(), detector).isArchive());
        }
        finally {
            TVFS.umount();
        }
    }
}
