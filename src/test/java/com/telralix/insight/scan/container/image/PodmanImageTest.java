/*
 * Loads the StandaloneTest app image into the host's podman under a test-specific tag. It checks
 * that a scan by name through podman matches a scan of the saved tar, and that an unknown name
 * ends in the image-not-found text. It also starts a podman service on a private socket to drive
 * DockerTarUtils.localImageExists and saveLocalImageTar through that socket. Each test removes its
 * tags in a finally block.
 */
package com.telralix.insight.scan.container.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.Registry;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.ScanUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the host program podman, run (as the library runs it) with STORAGE_DRIVER=vfs in the
 * environment.
 */
public class PodmanImageTest {

  @TempDir
  Path dir;

  public static void podman(String... args) throws IOException, InterruptedException {
    String[] command = new String[args.length + 1];
    command[0] = "podman";
    System.arraycopy(args, 0, command, 1, args.length);
    // Output is read to the end before waitFor, so a full pipe cannot block the child. A non-zero
    // exit fails the test with the command and its merged output.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + output);
  }

  /** Loads the app image of {@link StandaloneTest} into podman under the name localhost/NAME:1. */
  public static String load(Path dir, String name) throws Exception {
    Path tar = dir.resolve(name + ".tar");
    StandaloneTest.writeAppImage(tar);
    podman("load", "-i", tar.toString());
    // The tar always carries the name localhost/scantest:1, so each test adds its own tag, and
    // both names are removed at the end.
    podman("tag", "localhost/scantest:1", "localhost/" + name + ":1");
    return "localhost/" + name + ":1";
  }

  @Test
  void imageHeldByPodmanIsScannedByItsName() throws Exception {
    String reference = load(dir, "podmanscan");
    try {
      // The same image is scanned by name through podman and straight from the saved tar. Both
      // must give identical module lines.
      ScanOnDemandReportData byName = StandaloneTest.scanLocal(reference, dir.resolve("s1"), "podman");
      ScanOnDemandReportData byTar = StandaloneTest.scanLocal(dir.resolve("podmanscan.tar").toString(), dir.resolve("s2"), "docker");

      assertNull(byName.getErrMsg());
      assertEquals(StandaloneTest.moduleLines(byTar), StandaloneTest.moduleLines(byName));
      // Repository and tag come from localhost/podmanscan:1, with the localhost host left out of
      // the repository.
      assertEquals("podmanscan", byName.getReport().getRepository());
      assertEquals("1", byName.getReport().getTag());

      ScanOnDemandReportData missing = StandaloneTest.scanLocal("localhost/nosuchimage:1", dir.resolve("s3"), "podman");
      assertEquals(ScanUtils.scanErrorToStr(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND), missing.getErrMsg());
    } finally {
      podman("rmi", "-f", reference, "localhost/scantest:1");
    }
  }

  @Test
  void runtimeSocketIsPassedToPodman() throws Exception {
    String reference = load(dir, "podmansocket");
    Path socket = dir.resolve("podman.sock");
    // --time=0 keeps the service from exiting when idle. Its output goes to a log file, so no pipe
    // fills up.
    Process service = new ProcessBuilder("podman", "system", "service", "--time=0", "unix://" + socket)
        .redirectErrorStream(true).redirectOutput(dir.resolve("service.log").toFile()).start();
    try {
      // Waits up to about ten seconds for the socket file to appear; if it never does, the first
      // assertion fails.
      for (int i = 0; i < 100 && !Files.exists(socket); i++) {
        Thread.sleep(100);
      }
      assertTrue(DockerTarUtils.localImageExists("podman", reference, socket.toString()));
      // A socket path with nothing listening and an unknown runtime program both report the image
      // as absent instead of throwing.
      assertFalse(DockerTarUtils.localImageExists("podman", reference, dir.resolve("none.sock").toString()));
      assertFalse(DockerTarUtils.localImageExists("no-such-runtime", reference, null));

      Path saved = dir.resolve("saved.tar");
      DockerTarUtils.saveLocalImageTar(reference, saved, "podman", socket.toString());
      // The saved tar is read back and must list the app image's two layers.
      assertEquals(2, Registry.getLocalImageInfo(saved).getLayers().size());
      // Saving a name podman does not hold must surface as IOException.
      assertThrows(IOException.class, () ->
          DockerTarUtils.saveLocalImageTar("localhost/nosuchimage:1", dir.resolve("x.tar"), "podman", socket.toString()));
    } finally {
      service.destroy();
      service.waitFor();
      podman("rmi", "-f", reference, "localhost/scantest:1");
    }
  }
}
