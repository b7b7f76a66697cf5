package com.telralix.insight.scan.container.image.cvetools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Tools {
    /**
     * Collects the mapping of in-image file paths to their full on-disk paths
     * for files reachable in a merged (overlay) view of the container image root.
     *
     * <p>Implementation details:</p>
     * <ul>
     *   <li>Traverses the directory tree rooted at {@code rootPath}.</li>
     *   <li>For each directory and file, records a mapping from the in-image
     *       absolute path (relative to {@code rootPath}) to its full path on disk.</li>
     *   <li>Processes whiteout markers:
     *       <ul>
     *         <li>{@code _.wh.&lt;name&gt;} removes entries for the shadowed path
     *         and everything below it that were already present in {@code fmap}.</li>
     *         <li>{@code _.wh..wh..opq} marks a directory as opaque; the final
     *         map excludes entries under that subtree from earlier layers.</li>
     *       </ul>
     *   </li>
     * </ul>
     *
     * @param rootPath The path to the root of the container image.
     * @param fmap The map to store the mapping of in-image paths to full paths.
     * @throws IOException If an I/O error occurs while traversing the directory.
     */
    public static void collectImageFileMap(String rootPath, Map<String, String> fmap) throws IOException {
        if (StringUtils.isBlank(rootPath)) {
            return;
        }
        List<String> opqDirs = new ArrayList<>();
        Map<String, String> curfmap = new HashMap<>();
        // substring(rootLen) yields in-image paths that start with a separator. For example, root
        // /tmp/l1 and file /tmp/l1/etc/os-release give /etc/os-release, and the root itself maps
        // to an empty key.
        Path root = Paths.get(rootPath).toAbsolutePath().normalize();
        int rootLen = root.toString().length();
        // Single-element arrays let the anonymous visitor update these values.
        final int[] errorCnt = {0};
        final IOException[] error = {null};
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                if (exc instanceof FileNotFoundException || exc instanceof AccessDeniedException) {
                    // Up to 999 missing or unreadable entries are skipped. The 1000th such entry,
                    // or any other I/O error, stops the walk and is rethrown after it.
                    if (++errorCnt[0] < 1000) {
                        return FileVisitResult.CONTINUE;
                    }
                }
                error[0] = exc;
                return FileVisitResult.TERMINATE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                String inpath = dir.toString().substring(rootLen);
                curfmap.put(inpath, dir.toString());
                return FileVisitResult.CONTINUE;
            }
            // invoke for a file in a directory
            @Override
            public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) {
                String inpath = filePath.toString().substring(rootLen);
                String dir = filePath.getParent().toString().substring(rootLen);
                String fileName = filePath.getFileName().toString();
                // Whiteout names are recorded rather than added to curfmap, and they apply only to
                // earlier layers already in fmap.
                if (fileName.equals("_.wh..wh..opq")) {
                    // mark current dir
                    opqDirs.add(dir);
                } else if (fileName.startsWith("_.wh.")) {
                    // mark original file
                    opqDirs.add(dir + File.separator + fileName.substring("_.wh.".length()));
                } else {
                    curfmap.put(inpath, filePath.toString());
                }
                return FileVisitResult.CONTINUE;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        // Removal is on fmap only: the marked path itself and everything below it, so a sibling
        // whose name merely starts the same stays. An opaque marker at the layer root gives an
        // empty path and clears all of fmap.
        for (String dir : opqDirs) {
            // remove marked opaque dirs
            fmap.entrySet().removeIf(entry -> entry.getKey().equals(dir) || entry.getKey().startsWith(dir + File.separator));
        }
        // This layer's entries are added after the removals, so they replace same-path entries
        // from earlier layers.
        fmap.putAll(curfmap);
    }
}
