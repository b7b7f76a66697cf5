/*
 * Jackson target for composer.lock. Only the packages array and each entry's name and version are
 * bound; every other key is skipped.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A PHP composer.lock file: the locked packages with their names ("vendor/package") and versions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComposerLock {

    /**
     * Null when the file has no packages key; packages listed under any other key are not read.
     */
    @JsonProperty("packages")
    private List<ComposerPackage> packages;

    public List<ComposerPackage> getPackages() {
        return packages;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ComposerPackage {
        @JsonProperty("name")
        private String name;

        @JsonProperty("version")
        private String version;

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }
}
