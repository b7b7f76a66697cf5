/*
 * Jackson target for a .deps.json file, keeping only the runtime target and the per-target library
 * map; other keys are skipped at each level.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A .NET "*.deps.json" file: the runtime target and, per target name, the libraries
 * ("Name/Version") with their dependencies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DotNetPackage {

    /**
     * Its name is the key of the targets entry that describes the running application.
     */
    @JsonProperty("runtimeTarget")
    private DotNetRuntime runtime;

    /**
     * The outer key is the target name and the inner key is the library as Name/Version. Null when
     * the file has no targets.
     */
    @JsonProperty("targets")
    private Map<String, Map<String, DotNetDependency>> targets;

    public DotNetRuntime getRuntime() {
        return runtime;
    }

    public Map<String, Map<String, DotNetDependency>> getTargets() {
        return targets;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DotNetRuntime {
        @JsonProperty("name")
        private String name;

        public String getName() {
            return name;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DotNetDependency {
        /**
         * Maps each dependency name to its version.
         */
        @JsonProperty("dependencies")
        private Map<String, String> dependencies;

        public Map<String, String> getDependencies() {
            return dependencies;
        }
    }
}
