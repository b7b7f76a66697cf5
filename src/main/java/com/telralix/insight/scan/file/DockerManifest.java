/*
 * Gson fills layers from each entry's Layers key: the layer paths.
 */
package com.telralix.insight.scan.file;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a docker-save manifest.json.
 */
class DockerManifest {
    @SerializedName("Layers")
    String[] layers;
}
