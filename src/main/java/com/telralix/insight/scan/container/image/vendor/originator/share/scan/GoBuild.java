/*
 * Builds a flat dependency list from Go build info text. The last mod or dep module is remembered
 * so that a following => line attaches to it. The first malformed line makes the whole result
 * null.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the module text of a Go binary's build info: tab-separated lines "path P", "mod M V S",
 * "dep M V S", and "=> M V S", which replaces the module of the line before. Other lines (such as
 * "build") are skipped.
 */
public class GoBuild {

    private static final String PATH_LINE = "path";
    private static final String MOD_LINE = "mod";
    private static final String DEP_LINE = "dep";
    private static final String REPLACE_LINE = "=>";

    public static class Module {
        public String path;
        public String version;
        public Module replace;

        Module(String path, String version) {
            this.path = path;
            this.version = version;
        }
    }

    public static class BuildInfo {
        public final List<Module> deps = new ArrayList<>();
    }

    private GoBuild() {}

    /**
     * @return the dependencies, or null when a line is malformed
     */
    public static BuildInfo parseBuildInfo(String text) {
        BuildInfo info = new BuildInfo();
        Module last = null;
        for (String line : text.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // The limit of -1 keeps trailing empty fields, so dep, M and an empty field separated
            // by tabs give three fields with an empty version.
            String[] fields = line.split("\t", -1);
            switch (fields[0]) {
                case PATH_LINE:
                    // The path value itself is not kept.
                    if (fields.length < 2) {
                        return null;
                    }
                    break;
                case MOD_LINE:
                case DEP_LINE:
                    if (fields.length < 3 || fields[1].isEmpty()) {
                        return null;
                    }
                    last = new Module(fields[1], fields[2]);
                    // The main module (mod) can take a replacement but is never added to deps.
                    if (DEP_LINE.equals(fields[0])) {
                        info.deps.add(last);
                    }
                    break;
                case REPLACE_LINE:
                    // last is null before any mod or dep line and after a replacement, so a second
                    // => in a row makes the result null.
                    if (last == null || fields.length < 2 || fields[1].isEmpty()) {
                        return null;
                    }
                    // Example: dep example.com/a v1 followed by => ../a gives a dependency whose
                    // replace has path ../a and an empty version.
                    last.replace = new Module(fields[1], fields.length > 2 ? fields[2] : "");
                    // only one replacement per module
                    last = null;
                    break;
                default:
                    break;
            }
        }
        return info;
    }
}
