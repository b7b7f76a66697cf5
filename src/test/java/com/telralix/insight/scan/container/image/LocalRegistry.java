/*
 * Runs a docker-registry process on a loopback port, with its storage in the given folder, and
 * waits until it answers. It then pushes the StandaloneTest app image into it with skopeo, so
 * registry scans have an image to fetch. start must come first, and close stops the process.
 */
package com.telralix.insight.scan.container.image;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Debian's docker-registry serving a temp folder on a free port of 127.0.0.1; images are pushed
 * with skopeo.
 */
public final class LocalRegistry implements AutoCloseable {
  private final Path dir;
  private final String address;
  private final Process process;

  private LocalRegistry(Path dir, String address, Process process) {
    this.dir = dir;
    this.address = address;
    this.process = process;
  }

  public static LocalRegistry start(Path dir) throws Exception {
    int port;
    // The socket only picks a free loopback port and is closed before the registry binds that
    // port.
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    String address = "127.0.0.1:" + port;
    Path config = dir.resolve("registry.yml");
    // The config points storage at dir/storage and the HTTP listener at the chosen address; blob
    // relies on that storage root.
    Files.writeString(config, "version: 0.1\nstorage:\n  filesystem:\n    rootdirectory: " + dir.resolve("storage")
        + "\nhttp:\n  addr: " + address + "\n");
    Process process = new ProcessBuilder("docker-registry", "serve", config.toString())
        .redirectErrorStream(true).redirectOutput(dir.resolve("registry.log").toFile()).start();
    LocalRegistry registry = new LocalRegistry(dir, address, process);
    // Polls /v2/ up to 100 times, 100 ms apart. That gives the registry about ten seconds to
    // answer 200 before the process is stopped and its log is reported.
    for (int i = 0; i < 100; i++) {
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/v2/").openConnection();
        if (connection.getResponseCode() == 200) {
          return registry;
        }
      } catch (IOException e) {
        // not listening yet
      }
      Thread.sleep(100);
    }
    registry.close();
    throw new IllegalStateException("docker-registry did not start: " + Files.readString(dir.resolve("registry.log")));
  }

  public String address() {
    return address;
  }

  /** The storage file of a blob. */
  public Path blob(String digest) {
    // Turns sha256:HEX into the registry's on-disk layout, which files each blob under the first
    // two hex characters and then the full hex.
    String hex = digest.substring("sha256:".length());
    return dir.resolve("storage/docker/registry/v2/blobs/sha256/" + hex.substring(0, 2) + "/" + hex + "/data");
  }

  /**
   * Writes the app image of {@link StandaloneTest} to a tar and pushes it.
   *
   * @return the manifest digest
   */
  public String pushAppImage(Path tar, String repositoryAndTag) throws Exception {
    StandaloneTest.writeAppImage(tar);
    Path digestFile = dir.resolve("digest");
    Process skopeo = new ProcessBuilder("skopeo", "copy", "--dest-tls-verify=false", "--digestfile", digestFile.toString(),
        "docker-archive:" + tar, "docker://" + address + "/" + repositoryAndTag)
        .redirectErrorStream(true).redirectOutput(dir.resolve("skopeo.log").toFile()).start();
    // The short-circuit keeps exitValue from being called on a process still running after the
    // two-minute wait. The log holds skopeo's merged output.
    if (!skopeo.waitFor(2, TimeUnit.MINUTES) || skopeo.exitValue() != 0) {
      throw new IllegalStateException("skopeo copy failed: " + Files.readString(dir.resolve("skopeo.log")));
    }
    // skopeo writes the pushed manifest digest into this file; trim drops any trailing newline.
    return Files.readString(digestFile).trim();
  }

  @Override
  public void close() throws InterruptedException {
    // Waits at most ten seconds and returns whether or not the process has ended.
    process.destroy();
    process.waitFor(10, TimeUnit.SECONDS);
  }
}
