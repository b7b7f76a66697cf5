/*
 * A mutable holder that Registry fills, from a local image tar or from a registry, before the
 * layers are read.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a scan needs to know of an image before reading its layers: the image id (config digest),
 * the manifest digest, the layer ids base layer first with their sizes, the build commands, the
 * environment, the creation time and the manifest media type.
 */
public class ImageInfo {

    private String id;
    /**
     * Set only for registry images; an image read from a tar leaves it null.
     */
    private String digest;
    /**
     * The collections start empty rather than null, so callers can add straight to the lists and
     * map the getters return, as Registry does.
     */
    private List<String> layers = new ArrayList<>();
    /**
     * Keyed by layer id, with one entry per distinct layer; a tar layer whose size is not found
     * gets 0.
     */
    private Map<String, Long> sizes = new HashMap<>();
    private List<String> cmds = new ArrayList<>();
    private List<String> envs = new ArrayList<>();
    /**
     * Null when the config has no creation time or the value could not be parsed.
     */
    private Instant created;
    /**
     * Null for a tar image without index.json, or when index.json gives no textual media type.
     */
    private String manifestMediaType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public List<String> getLayers() {
        return layers;
    }

    public void setLayers(List<String> layers) {
        this.layers = layers;
    }

    public Map<String, Long> getSizes() {
        return sizes;
    }

    public void setSizes(Map<String, Long> sizes) {
        this.sizes = sizes;
    }

    public List<String> getCmds() {
        return cmds;
    }

    public void setCmds(List<String> cmds) {
        this.cmds = cmds;
    }

    public List<String> getEnvs() {
        return envs;
    }

    public void setEnvs(List<String> envs) {
        this.envs = envs;
    }

    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    public String getManifestMediaType() {
        return manifestMediaType;
    }

    public void setManifestMediaType(String manifestMediaType) {
        this.manifestMediaType = manifestMediaType;
    }
}
