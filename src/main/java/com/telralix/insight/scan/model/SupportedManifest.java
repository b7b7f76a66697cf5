package com.telralix.insight.scan.model;

import java.util.List;

/**
 * The manifest files this code reads.
 */
public final class SupportedManifest {

    private static final List<String> LISTING = List.of(
        "package.json",
        "package-lock.json",
        "npm-shrinkwrap.json",
        "yarn.lock",
        "pnpm-lock.yaml",
        "pnpm-workspace.yaml");

    private SupportedManifest() {
    }

    /**
     * @return the file names of the supported manifests, in a fixed order
     */
    public static List<String> getListing() {
        return LISTING;
    }
}
