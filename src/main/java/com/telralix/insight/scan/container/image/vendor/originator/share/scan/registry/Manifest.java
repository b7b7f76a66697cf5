/*
 * Builds a ManifestInfo from an image's config document, which the downloader fetches by config
 * digest. It copies the creation time, environment variables and labels. From the history it takes
 * the latest author, the build commands and the empty-layer flags. Env and labels come from the
 * container config when it has them, otherwise from the plain config.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry;

import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Represents the manifest of a container image.
 */
public class Manifest {

  public static ManifestInfo imageConfigSpecV1(final ContainerImageDownloader containerImageDownloader, final String configDigest) throws IOException {
    ManifestInfo.ImageConfigSpec imageConfigSpec = containerImageDownloader.downloadImageConfigSpec(configDigest);

    ManifestInfo manifestInfo = new ManifestInfo();

    manifestInfo.setCreated(imageConfigSpec.getCreated());
    // Only one source is used: a non-null env list in the container config wins even when empty,
    // and the config's env is then ignored; labels follow the same rule.
    if (imageConfigSpec.getContainerConfig() != null && imageConfigSpec.getContainerConfig().getEnv() != null) {
      manifestInfo.getEnvs().addAll(imageConfigSpec.getContainerConfig().getEnv());
    } else if (imageConfigSpec.getConfig() != null && imageConfigSpec.getConfig().getEnv() != null) {
      manifestInfo.getEnvs().addAll(imageConfigSpec.getConfig().getEnv());
    }
    if (imageConfigSpec.getContainerConfig() != null && imageConfigSpec.getContainerConfig().getLabels() != null) {
      manifestInfo.getLabels().putAll(imageConfigSpec.getContainerConfig().getLabels());
    } else if (imageConfigSpec.getConfig() != null && imageConfigSpec.getConfig().getLabels() != null) {
      manifestInfo.getLabels().putAll(imageConfigSpec.getConfig().getLabels());
    }

    //walk the history newest first: keep the latest author, collect the commands and the empty-layer flags
    if (CollectionUtils.isNotEmpty(imageConfigSpec.getHistory())) {
      List<ManifestInfo.ImageConfigSpec.ImageHistory> historyList = imageConfigSpec.getHistory();
      // Reverses the spec's own history list in place so the newest entry comes first; authors [x,
      // blank, y] become [y, blank, x], and the author is set to y.
      Collections.reverse(historyList);
      for (ManifestInfo.ImageConfigSpec.ImageHistory history : historyList) {
        if (StringUtils.isBlank(manifestInfo.getAuthor()) && StringUtils.isNotBlank(history.getAuthor()))
          manifestInfo.setAuthor(history.getAuthor());
        if (StringUtils.isNotBlank(history.getCreatedBy())) {
          manifestInfo.getCmds().add(history.getCreatedBy());
        }
        // A flag is added for every entry, including those with a blank command, so this list can
        // be longer than cmds and its positions need not match it.
        manifestInfo.getEmptyLayers().add(history.isEmptyLayer());
      }
    }

    return manifestInfo;
  }
}
