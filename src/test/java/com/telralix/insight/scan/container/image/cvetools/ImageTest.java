/*
 * Checks that Image.downloadLayers ends with ContainerImageScanException when every layer download
 * hangs, and that it does so well before the hung calls would return.
 */
package com.telralix.insight.scan.container.image.cvetools;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageTest {

  @Test
  void layerDownloadsStalledOnEveryPoolThreadTimeOut(@TempDir Path dir) {
    // Each call waits a minute, so one layer more than the pool has threads keeps every thread busy.
    ContainerImageDownloader stalled = (ContainerImageDownloader) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ContainerImageDownloader.class}, (proxy, method, args) -> {
          // The proxy answers every downloader method by sleeping, so no call returns within the
          // one-second limit.
          Thread.sleep(60_000);
          return null;
        });
    // rangeClosed includes both ends, so a machine with 8 processors gets 9 layers.
    List<String> layers = IntStream.rangeClosed(0, Runtime.getRuntime().availableProcessors())
        .mapToObj(i -> "sha256:" + i).collect(Collectors.toList());

    // The 20-second outer bound fails the test if downloadLayers waits for the sleeping calls
    // instead of giving up after its one-second timeout.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(ContainerImageScanException.class,
        () -> Image.downloadLayers(stalled, layers, null, dir, 1, TimeUnit.SECONDS)));
  }
}
