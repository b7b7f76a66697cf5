/*
 * Implements the downloader on jib's RegistryClient, built once per instance for the parsed
 * reference's registry and repository. Each download first calls authenticate, which is
 * synchronized and succeeds at most once per instance. downloadManifest resolves the tag or
 * digest, follows a manifest list to one linux platform and checks digests. The config and layer
 * methods stream blobs through pullBlob, the config into memory for JSON parsing and a layer into
 * a file. Registry errors surface as IOException, with FileNotFoundException for a missing
 * manifest.
 */
package com.telralix.insight.scan.container.image.downloader.jib;

import com.google.cloud.tools.jib.api.Credential;
import com.google.cloud.tools.jib.api.DescriptorDigest;
import com.google.cloud.tools.jib.api.ImageReference;
import com.google.cloud.tools.jib.api.InvalidImageReferenceException;
import com.google.cloud.tools.jib.api.RegistryException;
import com.google.cloud.tools.jib.event.EventHandlers;
import com.google.cloud.tools.jib.http.FailoverHttpClient;
import com.google.cloud.tools.jib.http.ResponseException;
import com.google.cloud.tools.jib.image.json.BuildableManifestTemplate;
import com.google.cloud.tools.jib.image.json.ManifestListTemplate;
import com.google.cloud.tools.jib.image.json.ManifestTemplate;
import com.google.cloud.tools.jib.image.json.OciIndexTemplate;
import com.google.cloud.tools.jib.image.json.V22ManifestListTemplate;
import com.google.cloud.tools.jib.registry.ManifestAndDigest;
import com.google.cloud.tools.jib.registry.RegistryClient;
import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.CustomUtils;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry.ManifestInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads an image from a registry with jib-core's RegistryClient. A registry on this machine
 * (localhost or 127.0.0.1) is reached over plain HTTP as well; any other only over HTTPS.
 */
public class JibContainerImageDownloader implements ContainerImageDownloader {
  private static final Logger log = LoggerFactory.getLogger(JibContainerImageDownloader.class);

  private static final String LINUX = "linux";

  private static final String DOCKER_HUB_REGISTRY = "registry-1.docker.io";

  private final ImageReference imageReference;
  private final Credential credential;
  private final RegistryClient registryClient;
  /**
   * Set only after authentication succeeds, so a failed attempt is retried on the next download
   * call.
   */
  private boolean authenticated;

  /**
   * @param registry           registry host with optional port; null or blank when the reference names it, or for
   *                           Docker Hub
   * @param imageReferenceName image name with tag or digest, e.g. test/app:1.0 or alpine@sha256:...
   * @param username           username for the registry, can be null
   * @param password           password for the registry, can be null
   * @throws ContainerImageScanException when the reference can't be parsed
   */
  public JibContainerImageDownloader(String registry, String imageReferenceName, String username, String password)
      throws ContainerImageScanException {
    imageReference = parseReference(registry, imageReferenceName);
    // Credentials are used only with a non-empty username and a non-null password; otherwise
    // credential is null and the client works anonymously.
    credential = StringUtils.isNotEmpty(username) && password != null ? Credential.from(username, password) : null;
    String host = imageReference.getRegistry().replaceFirst(":\\d+$", "");
    boolean isLocal = "localhost".equals(host) || "127.0.0.1".equals(host);
    // Plain HTTP (and the credentials with it) only for a registry on this machine.
    FailoverHttpClient httpClient =
        new FailoverHttpClient(isLocal, isLocal, logEvent -> log.debug(logEvent.getMessage()));
    // The client is bound to one registry and repository, so an instance serves only the image it
    // was built for; the HTTP client's log events go to debug.
    registryClient =
        RegistryClient.factory(
                EventHandlers.NONE, imageReference.getRegistry(), imageReference.getRepository(), httpClient)
            .setCredential(credential)
            .newRegistryClient();
  }

  /**
   * A separate registry is put in front of the reference unless the reference already starts with
   * it. Without a registry, jib takes it from the reference, else Docker Hub. On Docker Hub a single
   * name gets the library/ prefix.
   */
  private static ImageReference parseReference(String registry, String imageReferenceName)
      throws ContainerImageScanException {
    String reference = imageReferenceName;
    if (StringUtils.isNotBlank(registry) && !imageReferenceName.startsWith(registry + "/")) {
      reference = registry + "/" + imageReferenceName;
    }
    try {
      ImageReference parsed = ImageReference.parse(reference);
      // jib adds library/ only when it defaults to Docker Hub itself, not for a docker.io reference.
      if (DOCKER_HUB_REGISTRY.equals(parsed.getRegistry()) && !parsed.getRepository().contains("/")) {
        // A single-name repository such as alpine becomes library/alpine, keeping the same tag and
        // digest.
        return ImageReference.of(
            parsed.getRegistry(),
            "library/" + parsed.getRepository(),
            parsed.getTag().orElse(null),
            parsed.getDigest().orElse(null));
      }
      return parsed;
    } catch (InvalidImageReferenceException e) {
      // An unparsable reference is logged and reported as an argument error, with jib's exception
      // as the cause.
      log.error("Invalid image reference: {}", reference, e);
      throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_ARGUMENT, e);
    }
  }

  @Override
  public String getRegistry() {
    return imageReference.getRegistry();
  }

  @Override
  public String getImageFullName() {
    return imageReference.getRepository();
  }

  @Override
  public String getTag() {
    return imageReference.getTag().orElse(null);
  }

  /**
   * Authenticates once before the first request: bearer when the registry asks for it (anonymous
   * without credentials), else basic with the credentials when given.
   */
  private synchronized void authenticate() throws IOException {
    if (authenticated) {
      return;
    }
    try {
      // Basic auth is configured only when bearer auth was not set up and credentials exist.
      // Without credentials the flag is still set, and later requests go out unauthenticated.
      if (!registryClient.doPullBearerAuth() && credential != null) {
        registryClient.configureBasicAuth();
      }
    } catch (RegistryException e) {
      // The RegistryException is wrapped so callers see only IOException, and the flag stays
      // false.
      throw new IOException("Authentication failed for " + imageReference, e);
    }
    authenticated = true;
  }

  @Override
  public ManifestAndDigest<BuildableManifestTemplate> downloadManifest() throws IOException, DigestException {
    authenticate();
    // The qualifier is the reference's digest when it has one, otherwise its tag.
    String qualifier = imageReference.getQualifier();
    ManifestAndDigest<ManifestTemplate> pulled = pullManifest(qualifier);
    // A digest reference must get the manifest with that digest.
    if (imageReference.getDigest().isPresent()) {
      // For alpine@sha256:aaa the served digest must be exactly sha256:aaa. For a list, this
      // checks the list's own digest before any platform entry is pulled.
      checkDigest(imageReference.getDigest().get(), pulled.getDigest());
    }
    if (pulled.getManifest() instanceof ManifestListTemplate) {
      String platformDigest = selectPlatformManifest((ManifestListTemplate) pulled.getManifest());
      log.debug("Manifest list {}: selected {}", qualifier, platformDigest);
      // The chosen entry is pulled by digest and checked against it, so the returned digest is the
      // platform manifest's, not the list's.
      pulled = pullManifest(platformDigest);
      checkDigest(platformDigest, pulled.getDigest());
    }
    // Only Docker v2.2 or OCI image manifests pass here. Other schemas, or a list reached through
    // a platform digest, end in an IOException.
    if (!(pulled.getManifest() instanceof BuildableManifestTemplate)) {
      throw new IOException(
          "Unsupported manifest schema " + pulled.getManifest().getSchemaVersion() + " for " + imageReference);
    }
    return new ManifestAndDigest<>((BuildableManifestTemplate) pulled.getManifest(), pulled.getDigest());
  }

  private ManifestAndDigest<ManifestTemplate> pullManifest(String qualifier) throws IOException {
    try {
      return registryClient.pullManifest(qualifier);
    } catch (RegistryException e) {
      String message = "Could not pull manifest " + qualifier + " of " + imageReference + ": " + e.getMessage();
      // The registry lacks the tag or digest.
      if (e.getCause() instanceof ResponseException
          && ((ResponseException) e.getCause()).getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        FileNotFoundException notFound = new FileNotFoundException(message);
        // FileNotFoundException has no constructor that takes a cause, hence initCause.
        notFound.initCause(e);
        throw notFound;
      }
      throw new IOException(message, e);
    }
  }

  private static void checkDigest(String expected, DescriptorDigest actual) throws DigestException {
    // The expected text is compared with the digest's string form, algorithm prefix included, so
    // any textual difference fails.
    if (!expected.equals(actual.toString())) {
      throw new DigestException("Manifest digest " + actual + " does not match " + expected);
    }
  }

  /**
   * The linux entry of this machine's architecture, else the first linux entry.
   */
  private static String selectPlatformManifest(ManifestListTemplate manifestList) throws IOException {
    // First choice is the entries for linux on this JVM's architecture, and the first of those
    // wins.
    List<String> digests = manifestList.getDigestsForPlatform(goArchitecture(), LINUX);
    if (!digests.isEmpty()) {
      return digests.get(0);
    }
    // With no architecture match, the first linux entry of any architecture is used, so an arm64
    // host can still get an amd64 image. V2.2 lists give the digest as text, OCI indexes as a
    // DescriptorDigest.
    if (manifestList instanceof V22ManifestListTemplate) {
      for (V22ManifestListTemplate.ManifestDescriptorTemplate entry :
          ((V22ManifestListTemplate) manifestList).getManifests()) {
        if (entry.getPlatform() != null && LINUX.equals(entry.getPlatform().getOs())) {
          return entry.getDigest();
        }
      }
    } else if (manifestList instanceof OciIndexTemplate) {
      for (OciIndexTemplate.ManifestDescriptorTemplate entry : ((OciIndexTemplate) manifestList).getManifests()) {
        if (entry.getPlatform() != null && LINUX.equals(entry.getPlatform().getOs())) {
          return entry.getDigest().toString();
        }
      }
    }
    throw new IOException("No linux image in the manifest list");
  }

  /**
   * Maps the JVM's os.arch to the architecture names registries use.
   */
  private static String goArchitecture() {
    String arch = System.getProperty("os.arch");
    // A JVM reporting x86_64 or amd64 selects amd64 entries, and aarch64 selects arm64; any other
    // value, such as s390x, is passed through unchanged.
    switch (arch) {
      case "x86_64":
      case "amd64":
        return "amd64";
      case "aarch64":
        return "arm64";
      default:
        return arch;
    }
  }

  @Override
  public ManifestInfo.ImageConfigSpec downloadImageConfigSpec(String configDigest) throws IOException {
    authenticate();
    ByteArrayOutputStream config = new ByteArrayOutputStream();
    try {
      pullBlob(configDigest, config);
    } catch (DigestException e) {
      // Here a DigestException means a malformed digest string; it is wrapped because this method
      // declares only IOException.
      throw new IOException("Invalid config digest " + configDigest, e);
    }
    return CustomUtils.readJsonValue(new ByteArrayInputStream(config.toByteArray()), ManifestInfo.ImageConfigSpec.class);
  }

  @Override
  public File downloadLayerBlob(String digest, Path directory) throws IOException, DigestException {
    authenticate();
    // The file is named by the hash alone, so sha256:abc123 becomes abc123.blob. A malformed
    // digest fails here, before any file exists, and an existing file with that name is truncated.
    Path blobFile = directory.resolve(DescriptorDigest.fromDigest(digest).getHash() + ".blob");
    try (OutputStream out = Files.newOutputStream(blobFile)) {
      pullBlob(digest, out);
    } catch (IOException | DigestException e) {
      // On an IOException or DigestException the partial file is removed before rethrowing, so no
      // half-written blob stays under that name.
      Files.deleteIfExists(blobFile);
      throw e;
    }
    return blobFile.toFile();
  }

  /**
   * jib's blob puller checks the content against the digest; a mismatch ends in an IOException.
   */
  private void pullBlob(String digest, OutputStream out) throws IOException, DigestException {
    // The two lambdas ignore size and progress events, and writeTo streams the whole blob into
    // out. The caller owns out: downloadLayerBlob closes its file stream.
    registryClient.pullBlob(DescriptorDigest.fromDigest(digest), size -> { }, bytes -> { }).writeTo(out);
  }
}
