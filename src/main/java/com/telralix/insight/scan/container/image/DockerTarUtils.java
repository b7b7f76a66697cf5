/*
 * Works on tar files at two levels. extractLocalLayers reads an image tar once, front to back, and
 * hands each wanted layer entry, still inside that stream, to extractTarStream. extractTarStream
 * detects gzip, writes the layer's files under a per-layer folder and turns whiteouts into marker
 * files. readTarEntries loads chosen entries, such as a manifest, into memory, and entryName is
 * applied to every name so that manifest paths and tar entry names compare equal. localImageExists
 * and saveLocalImageTar run the runtime's command line through ProcessExecutor, with the command
 * start built by runtimeCommand.
 */
package com.telralix.insight.scan.container.image;

import com.telralix.insight.scan.container.image.cvetools.Image;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

/**
 * Reads image tars (as written by "docker save" or "podman save") and layer tars, and asks the
 * container runtime for local images.
 */
public class DockerTarUtils {

  private static final Logger log = LoggerFactory.getLogger(DockerTarUtils.class);

  /**
   * The whiteout prefix of the OCI layer format: ".wh.name" marks name as deleted and
   * ".wh..wh..opq" marks a folder as opaque.
   */
  private static final String WHITEOUT_PREFIX = ".wh.";

  /**
   * Marker files that Tools.collectImageFileMap reads as whiteouts.
   */
  private static final String WHITEOUT_MARKER_PREFIX = "_";

  /**
   * Bounds only the inspect call; saveLocalImageTar sets no timeout and waits for the runtime to
   * exit.
   */
  private static final long IMAGE_INSPECT_TIMEOUT_SECONDS = 60;

  private DockerTarUtils() {}

  /**
   * Extracts the given layers of an image tar, each to imageDirectory/sanitizePathname(layerId).
   * The result maps each layer found to its folder and the bytes extracted; layers the tar lacks
   * are left out.
   */
  public static Map<String, Image.DownloadLayerResult> extractLocalLayers(
      final Path imageTar,
      final List<String> layerIds,
      final Path imageDirectory) throws ContainerImageScanException
  {
    final Set<String> wanted = new HashSet<>(layerIds);
    final Map<String, Image.DownloadLayerResult> results = new HashMap<>();
    try (TarArchiveInputStream tar = new TarArchiveInputStream(Files.newInputStream(imageTar))) {
      TarArchiveEntry entry;
      while ((entry = tar.getNextEntry()) != null) {
        // Stripping "./" lets an entry "./ab12/layer.tar" match the layer id "ab12/layer.tar".
        final String name = entryName(entry.getName());
        // Only regular entries count, and a second entry with a name already extracted is passed
        // over, so the first copy in the tar wins.
        if (!entry.isFile() || !wanted.contains(name) || results.containsKey(name)) {
          continue;
        }
        final Path layerPath = imageDirectory.resolve(CustomUtils.sanitizePathname(name));
        log.debug("extract layer {} to {}", name, layerPath);
        // extractTarStream closes the stream it reads; the shield stops that close from reaching
        // the image tar, so the loop can go on to the next entry.
        final long size = extractTarStream(CloseShieldInputStream.wrap(tar), layerPath);
        results.put(name, new Image.DownloadLayerResult(name, layerPath, size, entry.getSize(), null));
      }
    } catch (IOException e) {
      // Any read or write failure ends the whole call; layers extracted before it stay on disk and
      // are not returned.
      log.error("Failed to extract layers of {}", imageTar, e);
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_FILE_SYSTEM, e);
    }
    return results;
  }

  /**
   * Extracts a layer tar, plain or gzip-compressed, into destDir.
   *
   * @return the bytes of the regular files extracted
   */
  public static long extractPlainTarAll(final String destDir, final File tarFile) throws IOException {
    try (InputStream in = Files.newInputStream(tarFile.toPath())) {
      return extractTarStream(in, Paths.get(destDir));
    }
  }

  /**
   * Reads the named entries of a tar into memory. When sizes is given, it receives the size of
   * every regular entry. Names are compared as {@link #entryName} gives them.
   */
  public static Map<String, byte[]> readTarEntries(
      final Path tarPath,
      final Set<String> names,
      final Map<String, Long> sizes) throws IOException
  {
    final Map<String, byte[]> found = new HashMap<>();
    try (TarArchiveInputStream tar = new TarArchiveInputStream(Files.newInputStream(tarPath))) {
      TarArchiveEntry entry;
      while ((entry = tar.getNextEntry()) != null) {
        if (!entry.isFile()) {
          continue;
        }
        final String name = entryName(entry.getName());
        // putIfAbsent keeps the size of the first entry of each name, matching found, which also
        // keeps the first.
        if (sizes != null) {
          sizes.putIfAbsent(name, entry.getSize());
        }
        if (names.contains(name) && !found.containsKey(name)) {
          // readAllBytes stops at the end of the current entry, so only that entry's data is
          // loaded, whole, into memory.
          found.put(name, tar.readAllBytes());
        }
      }
    }
    return found;
  }

  /**
   * A tar entry name or manifest path without leading "./" or "/": "/blobs/sha256/ab" gives
   * "blobs/sha256/ab".
   */
  public static String entryName(final String name) {
    String result = name;
    // Strips repeatedly: ".//./a" gives "/./a", then "./a", then "a"; "." stays "." and "./"
    // becomes "".
    while (result.startsWith("./") || result.startsWith("/")) {
      result = result.substring(result.startsWith("/") ? 1 : 2);
    }
    return result;
  }

  /**
   * Asks the runtime ("docker" or "podman") whether it holds the image. A runtime that is missing
   * or does not answer counts as not holding it.
   */
  public static boolean localImageExists(
      final String runtime,
      final String imageReference,
      final String containerRuntimeSocket)
  {
    final List<String> command = runtimeCommand(runtime, containerRuntimeSocket);
    command.add("image");
    command.add("inspect");
    command.add(imageReference);
    try {
      final ProcessResult result = new ProcessExecutor()
          .command(command)
          .readOutput(true)
          .timeout(IMAGE_INSPECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
          .execute();
      log.debug("{} exited with {}", command, result.getExitValue());
      // Exit status 0 means the runtime found the image; any other status, an unknown image
      // included, gives false.
      return result.getExitValue() == 0;
    } catch (Exception e) {
      // The exception is swallowed, so the interrupt flag is set again for the caller to see; a
      // missing program and a timeout also end as false.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      log.warn("Could not ask {} for image {}: {}", runtime, imageReference, e.toString());
      return false;
    }
  }

  /**
   * Has the runtime save the image to outTar.
   *
   * @throws IOException when the runtime can't be run or the save fails
   */
  public static void saveLocalImageTar(
      final String imageReference,
      final Path outTar,
      final String runtime,
      final String containerRuntimeSocket) throws IOException
  {
    final List<String> command = runtimeCommand(runtime, containerRuntimeSocket);
    command.add("save");
    command.add("-o");
    command.add(outTar.toString());
    command.add(imageReference);
    final ProcessResult result;
    try {
      // Output is read so the failure message at the exit check can include it.
      result = new ProcessExecutor().command(command).readOutput(true).execute();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while saving image " + imageReference, e);
    } catch (TimeoutException e) {
      throw new IOException(e);
    }
    if (result.getExitValue() != 0) {
      throw new IOException(String.format("%s exited with %d: %s", command, result.getExitValue(),
          result.outputUTF8().trim()));
    }
  }

  /**
   * The runtime with the socket option it takes: "--url unix://path" for podman, "-H unix://path"
   * for docker.
   */
  private static List<String> runtimeCommand(final String runtime, final String containerRuntimeSocket) {
    final List<String> command = new ArrayList<>();
    command.add(runtime);
    if (containerRuntimeSocket != null) {
      command.add("podman".equals(runtime) ? "--url" : "-H");
      command.add("unix://" + containerRuntimeSocket);
    }
    return command;
  }

  /**
   * Extracts one tar stream (gzip-compressed or not) into dest. Whiteouts ".wh.name" and
   * ".wh..wh..opq" become the empty marker files "_.wh.name" and "_.wh..wh..opq". Nothing is
   * written outside dest: entries that would land there, through ".." or a symbolic link met on
   * the way, are skipped. Devices and pipes are skipped too.
   */
  private static long extractTarStream(final InputStream stream, final Path dest) throws IOException {
    // dest must exist before toRealPath, and the real root is what every target and parent is
    // compared with, so a dest reached through a link still matches.
    Files.createDirectories(dest);
    final Path root = dest.toRealPath();
    final BufferedInputStream in = new BufferedInputStream(stream);
    in.mark(2);
    // These are the two gzip magic bytes, and the mark and reset put them back so the reader
    // starts at byte 0. A stream shorter than two bytes reads -1 and counts as plain tar.
    final boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
    in.reset();
    long total = 0;
    // The true flag lets the gzip reader go on through gzip members that follow one another;
    // closing tar here also closes the stream passed in.
    try (TarArchiveInputStream tar = new TarArchiveInputStream(gzip ? new GzipCompressorInputStream(in, true) : in)) {
      TarArchiveEntry entry;
      while ((entry = tar.getNextEntry()) != null) {
        final String name = entryName(entry.getName());
        if (name.isEmpty() || name.equals(".")) {
          continue;
        }
        Path target = root.resolve(name).normalize();
        // normalize folds "..", so "a/../../x" lands outside root and is skipped. parentInside
        // covers links: after an entry "lnk" that points outside, "lnk/x" has an existing parent
        // whose real path is outside, so it is skipped too.
        if (!target.startsWith(root) || target.equals(root) || !parentInside(root, target)) {
          log.debug("skip tar entry outside the layer: {}", entry.getName());
          continue;
        }
        final String fileName = target.getFileName().toString();
        // Tested before the entry type, so any whiteout entry becomes an empty marker file and its
        // own data is never written; deleteIfExists lets a repeated whiteout replace the earlier
        // marker.
        if (fileName.startsWith(WHITEOUT_PREFIX)) {
          target = target.resolveSibling(WHITEOUT_MARKER_PREFIX + fileName);
          Files.createDirectories(target.getParent());
          Files.deleteIfExists(target);
          Files.createFile(target);
        } else if (entry.isDirectory()) {
          if (!Files.isDirectory(target)) {
            Files.createDirectories(target);
          }
        } else if (entry.isSymbolicLink()) {
          Files.createDirectories(target.getParent());
          Files.deleteIfExists(target);
          // The link target is stored as written in the tar, relative or absolute, and not checked
          // here; later entries reached through it are stopped by parentInside.
          Files.createSymbolicLink(target, Paths.get(entry.getLinkName()));
        } else if (entry.isLink()) {
          // A hard link becomes a copy of the file it names, but only if that file was already
          // extracted inside root as a regular file; otherwise the entry is dropped. Copied bytes
          // are not added to total.
          final Path linked = root.resolve(entryName(entry.getLinkName())).normalize();
          if (linked.startsWith(root) && Files.isRegularFile(linked, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(target.getParent());
            Files.copy(linked, target, StandardCopyOption.REPLACE_EXISTING);
          }
        } else if (entry.isFile()) {
          Files.createDirectories(target.getParent());
          // Copies the current entry's data up to its end; a second entry for the same path
          // replaces the first.
          total += Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    return total;
  }

  /**
   * Whether the nearest existing folder above target lies inside root once links are resolved.
   */
  private static boolean parentInside(final Path root, final Path target) {
    Path parent = target.getParent();
    // NOFOLLOW_LINKS makes a link count as existing even when its target is missing, so the walk
    // stops there and toRealPath then follows it.
    while (parent != null && !Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) {
      parent = parent.getParent();
    }
    try {
      // A null parent, reached only when no folder above target exists, counts as outside.
      return parent != null && parent.toRealPath().startsWith(root);
    } catch (IOException e) {
      // a dangling link on the way
      return false;
    }
  }
}
