/*
 * Walks a file tree depth first and hands each leaf file to a FileVisitor, going into every folder
 * and every archive TrueZip mounts as a folder. The public walk hands the visitor its root first,
 * then the private walk recurses. It carries a flag downward, so once a folder is found to be a
 * docker-save image, all of its descendants drop removed entries. The count of visited files is
 * kept across walks in one atomic counter. Outermost archives are unmounted as soon as their
 * subtree is done.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Walks a target depth first: folders, and archives the target's detector recognises, are walked
 * into; every other file is handed to the visitor. A docker-save image is walked in manifest order
 * without its whiteout entries.
 */
public class FileWalker {
    /**
     * Counts only leaf files handed to visitFile, never folders or archives. It is atomic, so one
     * walker can be read while walks run on other threads.
     */
    private final AtomicLong fileCount = new AtomicLong();

    /**
     * @param tempDir for the temporary files of the walk, null for the system's. The walk makes none
     *                of its own: TrueZip keeps archive entries in its own pool, which takes no folder.
     */
    public FileWalker(final Path tempDir) {
    }

    /**
     * Files handed to visitors so far, over every walk of this walker.
     */
    public long getFileCount() {
        return fileCount.get();
    }

    /**
     * setRoot is always called before any other visitor callback of this walk.
     */
    public void walk(final TFile root, final FileVisitor visitor) throws IOException {
        visitor.setRoot(root);
        walk(root, visitor, false);
    }

    private void walk(final TFile file, final FileVisitor visitor, final boolean inDockerImage) throws IOException {
        // TrueZip reports a recognised archive as a directory, so only plain files reach this
        // branch and the counter.
        if (!file.isDirectory()) {
            fileCount.incrementAndGet();
            visitor.visitFile(file);
            return;
        }
        // Lets the visitor skip a whole subtree. A refused folder is neither listed nor unmounted.
        if (!visitor.enterDirectory(file)) {
            return;
        }
        final TFile[] listing = file.listFiles();
        // A null listing means the folder could not be read. The visitor is told, and the walk
        // goes on with the siblings.
        if (listing == null) {
            visitor.inaccessible(file);
            return;
        }
        List<File> children = new ArrayList<>(Arrays.asList(listing));
        // Sorting by name makes the visiting order the same on every run, whatever order the file
        // system lists in.
        children.sort(Comparator.comparing(File::getName));
        // The flag is inherited from the parent, so every folder below an image root keeps
        // filtering removed paths.
        boolean dockerImage = inDockerImage;
        if (DockerUtils.isDockerImage(children)) {
            dockerImage = true;
            children = DockerUtils.sortChildren(children);
        }
        for (final File child : children) {
            if (dockerImage && DockerUtils.isRemoved(child.getPath())) {
                continue;
            }
            walk((TFile) child, visitor, dockerImage);
        }
        // TrueZip keeps an archive mounted, its entries in temporary files, until it is unmounted.
        if (file.isArchive() && file.getEnclArchive() == null) {
            TVFS.umount(file);
        }
    }
}
