package com.telralix.insight.scan.container.image.downloader;

import com.google.cloud.tools.jib.image.json.BuildableManifestTemplate;
import com.google.cloud.tools.jib.registry.ManifestAndDigest;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry.ManifestInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.DigestException;

/**
 * Reads one container image from a registry: its manifest, its config blob and its layer blobs.
 */
public interface ContainerImageDownloader {

  /**
   * @return the registry host, with its port when one is given (e.g. 127.0.0.1:5000)
   */
  String getRegistry();

  /**
   * @return the repository inside the registry (e.g. library/alpine)
   */
  String getImageFullName();

  /**
   * @return the tag of the image reference, or null for a digest reference
   */
  String getTag();

  /**
   * Downloads the image manifest. For a manifest list or an OCI index this is the manifest of the
   * selected platform.
   *
   * @return the manifest with the digest it was served under
   * @throws java.io.FileNotFoundException when the registry lacks the image
   */
  ManifestAndDigest<BuildableManifestTemplate> downloadManifest() throws IOException, DigestException;

  /**
   * Downloads and parses the image config blob.
   *
   * @param configDigest digest of the config blob, as named by the manifest
   */
  ManifestInfo.ImageConfigSpec downloadImageConfigSpec(String configDigest) throws IOException;

  /**
   * Downloads one layer blob, as the registry serves it (usually gzip-compressed), into the
   * directory.
   *
   * @return the downloaded blob file
   */
  File downloadLayerBlob(String digest, Path directory) throws IOException, DigestException;
}
