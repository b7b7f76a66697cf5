/*
 * Reads the OS package data of an unpacked image into plain text for later parsing. Dpkg status
 * files are cut down to the package, version, source and status fields of installed entries.
 * SQLite rpm databases are listed one package per line, read from a throwaway copy that is removed
 * on every way out. The path sets name the files the OS detection looks for, with separators
 * normalized once when the class loads. Scan error codes are also turned into messages here.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.PackageInfo;
import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.RpmDB;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OS package files of an image and their reading.
 */
public class ScanUtils {

    private static final Logger log = LoggerFactory.getLogger(ScanUtils.class);

    /**
     * Written relative to the image root with no leading slash, like every path in this class.
     */
    public static final String DPKG_STATUS = CustomUtils.normalizePathSeparators("var/lib/dpkg/status");

    /**
     * Distroless images keep one dpkg status file per package in this folder.
     */
    public static final String DPKG_STATUS_DIR = CustomUtils.normalizePathSeparators("var/lib/dpkg/status.d/");

    /**
     * The SQLite rpm databases, at the old and the new (/usr) place.
     */
    public static final Set<String> RPM_PKG_Files = Set.of(
            CustomUtils.normalizePathSeparators("var/lib/rpm/rpmdb.sqlite"),
            CustomUtils.normalizePathSeparators("usr/lib/sysimage/rpm/rpmdb.sqlite"));

    /**
     * Every file the OS detection reads: os-release and distribution release files, the package
     * databases and the busybox binary.
     */
    public static final Set<String> OSPKG_FILES = Set.of(
            CustomUtils.normalizePathSeparators("etc/os-release"),
            CustomUtils.normalizePathSeparators("usr/lib/os-release"),
            CustomUtils.normalizePathSeparators("etc/lsb-release"),
            CustomUtils.normalizePathSeparators("etc/debian_version"),
            CustomUtils.normalizePathSeparators("etc/alpine-release"),
            CustomUtils.normalizePathSeparators("etc/redhat-release"),
            CustomUtils.normalizePathSeparators("etc/centos-release"),
            CustomUtils.normalizePathSeparators("etc/fedora-release"),
            CustomUtils.normalizePathSeparators("etc/system-release"),
            DPKG_STATUS,
            CustomUtils.normalizePathSeparators("lib/apk/db/installed"),
            CustomUtils.normalizePathSeparators("var/lib/rpm/rpmdb.sqlite"),
            CustomUtils.normalizePathSeparators("usr/lib/sysimage/rpm/rpmdb.sqlite"),
            CustomUtils.normalizePathSeparators("bin/busybox"));

    /**
     * Field prefixes are matched at the start of a line with the colon included, so a field such
     * as Package-Type is not taken for Package.
     */
    private static final String DPKG_PACKAGE = "Package:";
    private static final String DPKG_VERSION = "Version:";
    private static final String DPKG_SOURCE = "Source:";
    private static final String DPKG_STATUS_FIELD = "Status:";

    private ScanUtils() {}

    /**
     * The Package, Version, Source and Status fields of the installed packages of a dpkg status
     * file, one paragraph per package. A paragraph without Status (as in distroless status.d
     * files) counts as installed. The kernel filter is not applied: every caller passes an empty
     * kernel.
     */
    public static byte[] getDpkgStatus(String path, String kernel) throws IOException {
        // Files.readAllLines fails with an IOException on bytes that are not valid UTF-8. The
        // lines are copied into an ArrayList so the closing blank line can be appended, whatever
        // list readAllLines gives back.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
        // a blank line ends the last paragraph too
        lines.add("");
        StringBuilder out = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        // Starts true and is set back to true after every paragraph, so only a Status line can
        // drop a paragraph.
        boolean installed = true;
        for (String line : lines) {
            // Blank and whitespace-only lines close a paragraph. A run of them adds nothing,
            // because the paragraph is then empty. Each kept paragraph is followed by one empty
            // line in the output.
            if (line.isBlank()) {
                if (installed && paragraph.length() > 0) {
                    out.append(paragraph).append('\n');
                }
                paragraph.setLength(0);
                installed = true;
            } else if (line.startsWith(DPKG_STATUS_FIELD)) {
                // "install ok installed"; "deinstall ok config-files" and the like are not installed
                installed = line.trim().endsWith(" installed");
                paragraph.append(line).append('\n');
            } else if (line.startsWith(DPKG_PACKAGE) || line.startsWith(DPKG_VERSION) || line.startsWith(DPKG_SOURCE)) {
                paragraph.append(line).append('\n');
            }
        }
        // A file with no installed package gives an empty array, not null.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The installed packages of an SQLite rpm database, one "name [epoch:]version-release arch"
     * line each. The database is read from a copy in imageDirectory, so reading leaves the layer as it
     * was. A database that can't be read gives null (no packages) and a logged error. The kernel
     * filter is not applied: every caller passes an empty kernel.
     */
    public static byte[] getRpmPackages(String path, String kernel, Path imageDirectory) {
        Path tempDir = null;
        try {
            // The temporary folder is made inside imageDirectory. If that fails, for example
            // because the folder is missing, the catch below returns null.
            tempDir = Files.createTempDirectory(imageDirectory, "rpmdb-");
            // The copy keeps the database's own file name, e.g. rpmdb.sqlite.
            Path copy = tempDir.resolve(Paths.get(path).getFileName());
            Files.copy(Paths.get(path), copy);
            List<PackageInfo> packages = RpmDB.listPackages(copy.toString());
            StringBuilder out = new StringBuilder();
            for (PackageInfo pkg : packages) {
                out.append(pkg.getName()).append(' ').append(pkg.getEvr()).append(' ').append(pkg.getArch()).append('\n');
            }
            return out.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Failed to read rpm database {}", path, e);
            return null;
        } finally {
            // tempDir is null only when creating it failed. deleteQuietly removes the copy and its
            // folder without throwing, so clean-up never replaces the result or the logged error.
            if (tempDir != null) {
                FileUtils.deleteQuietly(tempDir.toFile());
            }
        }
    }

    /**
     * The message for an error code; null for null (no error).
     */
    public static String scanErrorToStr(ScanResult.ScanErrorCode code) {
        if (code == null) {
            return null;
        }
        // A code with no case here falls to the default "unknown error".
        switch (code) {
            case SCAN_ERR_NONE:
                return "succeeded";
            case SCAN_ERR_NETWORK:
                return "network error";
            case SCAN_ERR_PACKAGE:
                return "failed to read the image packages";
            case SCAN_ERR_TIMEOUT:
                return "timeout";
            case SCAN_ERR_REGISTRY_API:
                return "registry API call failed";
            case SCAN_ERR_FILE_SYSTEM:
                return "file system error";
            case SCAN_ERR_CONTAINER_API:
                return "container runtime API call failed";
            case SCAN_ERR_AUTHENTICATION:
                return "authentication error";
            case SCAN_ERR_IMAGE_NOT_FOUND:
                return "failed to find the image";
            case SCAN_ERR_ARGUMENT:
                return "invalid argument";
            default:
                return "unknown error";
        }
    }
}
