/*
 * Holds image metadata taken from a container image config blob; Jackson binds that JSON into the
 * nested ImageConfigSpec classes. The outer object has setters for the scalar values only. Its
 * lists and map are filled in place through the live instances the getters return. ImageConfig
 * serves both the config and container_config objects, and ImageHistory holds one history entry.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Image details read from the image config blob: creation time, author, environment, labels and
 * the history commands with their empty-layer flags.
 */
public class ManifestInfo {

  // creation time as written in the config, e.g. "2024-01-01T00:00:00Z"
  private String created;

  private String author;

  /**
   * Never null: it starts empty and is filled through getEnvs, as are the other collections.
   */
  private final List<String> envs = new ArrayList<>();

  private final Map<String, String> labels = new HashMap<>();

  private final List<String> cmds = new ArrayList<>();

  private final List<Boolean> emptyLayers = new ArrayList<>();

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public List<String> getEnvs() {
    return envs;
  }

  public Map<String, String> getLabels() {
    return labels;
  }

  public List<String> getCmds() {
    return cmds;
  }

  public List<Boolean> getEmptyLayers() {
    return emptyLayers;
  }

  /**
   * The image config blob (application/vnd.docker.container.image.v1+json or
   * application/vnd.oci.image.config.v1+json). Only the fields read here are kept.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ImageConfigSpec {

    /**
     * Jackson sets these fields by reflection, so the spec classes need no setters. A key missing
     * from the JSON leaves its field null.
     */
    @JsonProperty("created")
    private String created;

    @JsonProperty("config")
    private ImageConfig config;

    /**
     * Bound with the same ImageConfig type as config, so both give Env and Labels alike.
     */
    @JsonProperty("container_config")
    private ImageConfig containerConfig;

    @JsonProperty("history")
    private List<ImageHistory> history;

    public String getCreated() {
      return created;
    }

    public ImageConfig getConfig() {
      return config;
    }

    public ImageConfig getContainerConfig() {
      return containerConfig;
    }

    public List<ImageHistory> getHistory() {
      return history;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageConfig {

      /**
       * Entries are KEY=value strings, as the image config format writes them; null when the key
       * is absent.
       */
      @JsonProperty("Env")
      private List<String> env;

      @JsonProperty("Labels")
      private Map<String, String> labels;

      public List<String> getEnv() {
        return env;
      }

      public Map<String, String> getLabels() {
        return labels;
      }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageHistory {

      @JsonProperty("author")
      private String author;

      @JsonProperty("created_by")
      private String createdBy;

      /**
       * A primitive, so a history entry without empty_layer reads as false.
       */
      @JsonProperty("empty_layer")
      private boolean emptyLayer;

      public String getAuthor() {
        return author;
      }

      public String getCreatedBy() {
        return createdBy;
      }

      public boolean isEmptyLayer() {
        return emptyLayer;
      }
    }
  }
}
