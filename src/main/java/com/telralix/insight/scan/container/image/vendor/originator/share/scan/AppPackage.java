/*
 * Holds one application found during a scan: its name, an optional module, its version and its
 * file name. Jackson maps these four fields to and from snake_case JSON keys and skips unknown
 * keys when reading. The preferred-source flag, full path, qualifier and extension carry
 * @JsonIgnore. No constructor sets full path, qualifier or extension, so they are filled only
 * through their setters. The flag starts true unless a caller passes false to the five-argument
 * constructor or to its setter.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/*
 * App provided type
 * related to concept: file, module, package
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppPackage {

    // name of app e.g. package name, jar name
    @JsonProperty("app_name")
    private String appName;

    // name of module e.g. sub package name, classifier name
    // if no module, keep it empty
    @JsonProperty("module_name")
    private String moduleName;

    // version of app
    @JsonProperty("version")
    private String version;

    // name of file
    @JsonProperty("file_name")
    private String fileName;

    // identification of app is from preferred source e.g. manifest file
    @JsonIgnore
    private boolean isIdentificationFromPreferredSource = true;

    /**
     * No constructor takes this value, so it stays null until setFullPath is called.
     */
    @JsonIgnore
    private String fullPath;


    /**
     * Stays null until setQualifier is called; no constructor takes it.
     */
    @JsonIgnore
    private String qualifier;

    @JsonIgnore
    private String extension;

    /**
     * Gives Jackson an instance to fill. The four JSON-mapped fields start null and the
     * preferred-source flag keeps its initial value, true.
     */
    public AppPackage() {}

    /**
     * Delegates with true, so packages built this way count as identified from the preferred
     * source.
     */
    public AppPackage(String appName, String moduleName, String version, String fileName) {
        this(appName, moduleName, version, fileName, true);
    }

    public AppPackage(String appName, String moduleName, String version, String fileName, boolean isIdentificationFromPreferredSource) {
        this.appName = appName;
        this.moduleName = moduleName;
        this.version = version;
        this.fileName = fileName;
        this.isIdentificationFromPreferredSource = isIdentificationFromPreferredSource;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isIdentificationFromPreferredSource() {
        return isIdentificationFromPreferredSource;
    }

    public void setIdentificationFromPreferredSource(boolean identificationFromPreferredSource) {
        isIdentificationFromPreferredSource = identificationFromPreferredSource;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
