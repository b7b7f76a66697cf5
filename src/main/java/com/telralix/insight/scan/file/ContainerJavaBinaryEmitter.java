package com.telralix.insight.scan.file;

import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanModule;
import com.telralix.insight.scan.container.image.vendor.originator.controller.RESTScanRepoReport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Hashes the top-level Java archives named in a container scan report from
 * their on-disk bytes inside the extracted image directory, adding them as
 * files of the container item. Does not modify {@code report}; the caller is
 * responsible for removing the corresponding modules from the JSON report.
 *
 * Used by {@link ContainerFileSonatypeProcessor}.
 */
public class ContainerJavaBinaryEmitter {

    private final Logger log;

    public ContainerJavaBinaryEmitter(Logger log) {
        this.log = log;
    }

    /**
     * For each {@code "jar"} module in {@code report}, scans the archive at its
     * recorded on-disk path under {@code imageRootDir} with the visitor's items as
     * container, under a path prefixed with {@code containerItemPath}. Modules of
     * nested archives ({@code ":"} in {@code RESTScanModule.getFile()}) share their
     * top-level archive, which is scanned only once.
     *
     * @return the set of top-level archive paths that were hashed, or an empty
     *         set when nothing was hashed.
     */
    public Set<String> emit(RESTScanRepoReport report,
                            Path imageRootDir,
                            String containerItemPath,
                            FileVisitor parentVisitor) {
        // With any input null nothing is hashed, so the caller removes no modules.
        if (report == null || imageRootDir == null || parentVisitor == null) {
            return Collections.emptySet();
        }

        // A report without modules is treated as having none.
        List<RESTScanModule> modules = ListUtils.emptyIfNull(report.getModules());
        Set<String> hashedTopLevels = new HashSet<>();

        // One scanner, built from the visitor's digester and anonymizer, is shared by every
        // archive.
        FileScanner fileScanner = new FileScanner(parentVisitor.getDigester(), parentVisitor.getAnonymizer())
                .setQuiet(true);

        // Both paths are absolute and normalized, so ".." segments cannot pass the containment
        // check; Path.startsWith compares whole name elements, so "/img2" is not inside "/img".
        Path imageRoot = imageRootDir.toAbsolutePath().normalize();

        for (RESTScanModule module : modules) {
            if (!"jar".equals(module.getSource()) || StringUtils.isBlank(module.getFile())) {
                continue;
            }

            String basePath = toplevelBasePath(module.getFile());
            // Nested-archive modules share their top-level file, which is scanned only once.
            if (hashedTopLevels.contains(basePath)) {
                continue;
            }

            if (StringUtils.isBlank(module.getFullPath())) {
                // Without an on-disk path the archive cannot be hashed, so the module stays in the JSON.
                log.warn("No on-disk path recorded for JAR module '{}' (file '{}') — leaving in JSON BOM",
                        module.getName(), basePath);
                continue;
            }

            Path jarFile;
            try {
                // Relative paths resolve against the working directory, not the image directory.
                jarFile = Paths.get(module.getFullPath()).toAbsolutePath().normalize();
            } catch (InvalidPathException e) {
                log.warn("Invalid on-disk path '{}' for JAR module '{}' — leaving in JSON BOM",
                        module.getFullPath(), module.getName());
                continue;
            }

            // Containment check: only files inside the image directory are hashed;
            // anything else is skipped and the module stays in the JSON.
            if (!jarFile.startsWith(imageRoot)) {
                log.warn("On-disk path '{}' for JAR module '{}' (file '{}') escapes image directory {} — leaving in JSON BOM",
                        jarFile, module.getName(), basePath, imageRoot);
                continue;
            }

            // Regular-file check: directories, missing files and symlinks are not followed.
            if (!Files.isRegularFile(jarFile, LinkOption.NOFOLLOW_LINKS)) {
                log.warn("Scanner-recorded on-disk path '{}' for JAR module '{}' (file '{}') is not a regular file (missing or symlink) — leaving in JSON BOM",
                        jarFile, module.getName(), basePath);
                continue;
            }

            // A linked folder on the way can still lead out of the image, so the path with every
            // link resolved must lie inside the resolved image directory too.
            try {
                if (!jarFile.toRealPath().startsWith(imageRoot.toRealPath())) {
                    log.warn("On-disk path '{}' for JAR module '{}' (file '{}') leads out of image directory {} through a link — leaving in JSON BOM",
                            jarFile, module.getName(), basePath, imageRoot);
                    continue;
                }
            } catch (IOException e) {
                log.warn("On-disk path '{}' for JAR module '{}' cannot be resolved — leaving in JSON BOM", jarFile, module.getName());
                continue;
            }

            try {
                FileScanRequest request = new FileScanRequest(parentVisitor.getScanSession())
                        .setContainer(parentVisitor.getContainer())
                        .setBasedir(imageRoot.toFile())
                        .addFile(jarFile.toFile(), prefixWithContainer(containerItemPath, basePath), null);
                fileScanner.scan(request);
                // Recorded only after a successful scan; a failed archive keeps its modules in the
                // JSON.
                hashedTopLevels.add(basePath);
            } catch (Exception e) {
                log.warn("Failed to hash top-level archive {}: {}", basePath, e.getMessage());
                log.debug("Error details", e);
            }
        }

        return hashedTopLevels;
    }

    /**
     * Container "img" and base "/opt/foo.jar" give "img:/opt/foo.jar"; a blank container leaves
     * the base path unchanged.
     */
    private static String prefixWithContainer(String containerItemPath, String basePath) {
        return StringUtils.isBlank(containerItemPath)
                ? basePath
                : containerItemPath + ":" + basePath;
    }

    /** Returns the part before the first colon; e.g. {@code "/opt/foo.jar:BOOT-INF/lib/child.jar"} → {@code "/opt/foo.jar"}. */
    static String toplevelBasePath(String moduleFile) {
        int colon = moduleFile.indexOf(':');
        return colon >= 0 ? moduleFile.substring(0, colon) : moduleFile;
    }
}
