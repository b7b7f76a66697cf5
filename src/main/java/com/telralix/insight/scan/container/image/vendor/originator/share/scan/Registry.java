/*
 * Builds an ImageInfo from one of two sources, a saved image tar or a registry reached through the
 * downloader, and turns every failure into a ContainerImageScanException with a scan error code.
 * Both paths read the manifest first to find the config and the layers, then read the config. The
 * tar path parses the config itself through readConfig, while the registry path gets it already
 * parsed from Manifest. setCreated is shared, so both sources treat a bad creation time the same
 * way.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.tools.jib.image.json.BuildableManifestTemplate;
import com.google.cloud.tools.jib.registry.ManifestAndDigest;
import com.telralix.insight.scan.container.image.ContainerImageScanException;
import com.telralix.insight.scan.container.image.DockerTarUtils;
import com.telralix.insight.scan.container.image.downloader.ContainerImageDownloader;
import com.telralix.insight.scan.container.image.vendor.originator.share.ScanResult;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry.Manifest;
import com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry.ManifestInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads what a scan needs to know of an image (see {@link ImageInfo}).
 */
public class Registry {

    private static final Logger log = LoggerFactory.getLogger(Registry.class);
    /**
     * One shared mapper, used only for readTree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String MANIFEST_JSON = "manifest.json";
    private static final String INDEX_JSON = "index.json";

    private Registry() {}

    /**
     * Reads the image of a tar written by "docker save" or "podman save": manifest.json names the
     * config and the layers (as "id/layer.tar" or "blobs/sha256/digest"), the config gives the
     * creation time, the environment and the build commands. The layer ids are the manifest's
     * layer paths without a leading '/', base layer first, and the image id is the config digest.
     * The manifest media type is known only when the tar holds an OCI index.json.
     */
    public static ImageInfo getLocalImageInfo(Path imageTar) throws ContainerImageScanException {
        try {
            // The first pass reads only the two small top-level files, and no size map is
            // requested here.
            Map<String, byte[]> top = DockerTarUtils.readTarEntries(imageTar, Set.of(MANIFEST_JSON, INDEX_JSON), null);
            if (!top.containsKey(MANIFEST_JSON)) {
                log.error("No {} in image tar {}", MANIFEST_JSON, imageTar);
                throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND);
            }
            // manifest.json is an array and only its first image is read. path never returns null,
            // so a missing Config or Layers just yields an empty name or no layers.
            JsonNode manifest = MAPPER.readTree(top.get(MANIFEST_JSON)).path(0);
            String configName = DockerTarUtils.entryName(manifest.path("Config").asText());
            List<String> layers = new ArrayList<>();
            for (JsonNode layer : manifest.path("Layers")) {
                layers.add(DockerTarUtils.entryName(layer.asText()));
            }

            Map<String, Long> entrySizes = new HashMap<>();
            // The second pass fetches the config and collects entry sizes, which are looked up
            // below by layer entry name.
            Map<String, byte[]> config = DockerTarUtils.readTarEntries(imageTar, Set.of(configName), entrySizes);
            if (!config.containsKey(configName)) {
                log.error("Image config {} missing from image tar {}", configName, imageTar);
                throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND);
            }
            byte[] configData = config.get(configName);

            ImageInfo info = new ImageInfo();
            // The id is "sha256:" followed by the lowercase hex SHA-256 of the config bytes, 64
            // hex digits.
            info.setId("sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(configData)));
            info.setLayers(layers);
            Map<String, Long> sizes = new HashMap<>();
            Set<String> seen = new HashSet<>();
            // A layer listed twice stays twice in the layer list but gets only one size entry, and
            // a layer missing from entrySizes gets 0.
            for (String layer : layers) {
                if (seen.add(layer)) {
                    sizes.put(layer, entrySizes.getOrDefault(layer, 0L));
                }
            }
            info.setSizes(sizes);
            readConfig(MAPPER.readTree(configData), info);

            if (top.containsKey(INDEX_JSON)) {
                // Only the first manifest of the OCI index is consulted.
                JsonNode mediaType = MAPPER.readTree(top.get(INDEX_JSON)).path("manifests").path(0).path("mediaType");
                if (mediaType.isTextual()) {
                    info.setManifestMediaType(mediaType.asText());
                }
            }
            return info;
        } catch (IOException e) {
            log.error("Failed to read image tar {}", imageTar, e);
            throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_FILE_SYSTEM, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the image of a registry through the downloader: the manifest names the config and the
     * layers (base layer first, with the sizes the manifest gives), the config gives the creation
     * time, the environment and the build commands (see {@link Manifest#imageConfigSpecV1}). The
     * image id is the config digest, the digest is the manifest's. A registry that lacks the image
     * ends in SCAN_ERR_IMAGE_NOT_FOUND, any other failure in SCAN_ERR_REGISTRY_API.
     */
    public static ImageInfo getImageInfo(ContainerImageDownloader downloader) throws ContainerImageScanException {
        try {
            ManifestAndDigest<BuildableManifestTemplate> manifestAndDigest = downloader.downloadManifest();
            BuildableManifestTemplate manifest = manifestAndDigest.getManifest();
            String configDigest = manifest.getContainerConfiguration().getDigest().toString();
            // Reads the config blob for the digest the manifest names.
            ManifestInfo manifestInfo = Manifest.imageConfigSpecV1(downloader, configDigest);

            ImageInfo info = new ImageInfo();
            info.setId(configDigest);
            info.setDigest(manifestAndDigest.getDigest().toString());
            // Layers keep the manifest's order and each size is taken from the layer's descriptor.
            // This relies on ImageInfo's lists and map starting empty.
            for (BuildableManifestTemplate.ContentDescriptorTemplate layer : manifest.getLayers()) {
                String layerDigest = layer.getDigest().toString();
                info.getLayers().add(layerDigest);
                info.getSizes().put(layerDigest, layer.getSize());
            }
            info.setCmds(manifestInfo.getCmds());
            info.setEnvs(manifestInfo.getEnvs());
            setCreated(info, manifestInfo.getCreated());
            // The media type comes from the manifest template itself, whereas the tar path needs
            // index.json.
            info.setManifestMediaType(manifest.getManifestMediaType());
            return info;
        } catch (FileNotFoundException e) {
            log.error("Image {} not found in registry {}", downloader.getImageFullName(), downloader.getRegistry(), e);
            throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_IMAGE_NOT_FOUND, e);
        } catch (IOException | DigestException e) {
            log.error("Failed to read image {} from registry {}", downloader.getImageFullName(), downloader.getRegistry(), e);
            throw new ContainerImageScanException(ScanResult.ScanErrorCode.SCAN_ERR_REGISTRY_API, e);
        }
    }

    /**
     * The same reading of the config as for a registry image: the container config's Env wins over
     * the config's, and the build commands are listed newest first.
     */
    private static void readConfig(JsonNode config, ImageInfo info) {
        // asText(null) gives null when created is absent, and setCreated skips null.
        setCreated(info, config.path("created").asText(null));
        // If container_config.Env is not an array, config.Env is used instead; if neither is an
        // array, the loop adds nothing.
        JsonNode env = config.path("container_config").path("Env");
        if (!env.isArray()) {
            env = config.path("config").path("Env");
        }
        for (JsonNode e : env) {
            // Appends to the list already in info, which is the empty one every new ImageInfo
            // starts with.
            info.getEnvs().add(e.asText());
        }
        List<String> cmds = new ArrayList<>();
        for (JsonNode history : config.path("history")) {
            // A history entry with no created_by, or a blank one, gives no command.
            String createdBy = history.path("created_by").asText("");
            if (!createdBy.isBlank()) {
                cmds.add(createdBy);
            }
        }
        // Config history is oldest first, so reversing gives newest first: entries A, B, C become
        // C, B, A.
        Collections.reverse(cmds);
        info.setCmds(cmds);
    }

    /**
     * Sets the image creation time from the config's RFC 3339 "created"; a missing or unreadable
     * value leaves it unset.
     */
    private static void setCreated(ImageInfo info, String created) {
        if (created != null) {
            try {
                // OffsetDateTime.parse needs a zone offset or Z; a value without one fails to
                // parse and is only logged.
                info.setCreated(OffsetDateTime.parse(created).toInstant());
            } catch (DateTimeParseException e) {
                log.warn("Unreadable image creation time: {}", created);
            }
        }
    }
}
