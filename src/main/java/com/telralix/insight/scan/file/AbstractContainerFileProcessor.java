/*
 * Base of the container scan processors: a file scan item whose path starts with one of the two
 * container prefixes stands for an image rather than a file. process loads the registry user and
 * password from the session environment into fields, then hands control to the subclass's
 * doProcess. doProcess can split the item path into registry, image and tag with
 * getRegistryImageTag.
 */
package com.telralix.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Scans the container image a file scan item names after either container prefix:
 * {@code [<http or https URL of a registry>/]<image>[:<tag>]}, or the path of an image tar.
 */
public abstract class AbstractContainerFileProcessor {

    /**
     * Sources of application packages, lower-cased; every other source is an OS package.
     */
    static final Set<String> NON_OS_SOURCES = Set.of("jar", ".net", "golang", "npm", "python", "ruby", "php", "wordpress", "r");

    static final String DEFAULT_TAG = "latest";

    /**
     * getRegistryImageTag strips each prefix that matches, taking the later one in this list if
     * both do.
     */
    private static final List<String> CONTAINER_FILE_PREFIXES = List.of(
            ContainerFileSonatypeProcessor.CONTAINER_FILE_PREFIX, ContainerFileNeuVectorProcessor.CONTAINER_FILE_PREFIX);

    // The item path went through File, which leaves one slash of "http://".
    private static final Pattern REGISTRY_URL = Pattern.compile("^(https?):/+([^/]+)/(.+)$");

    protected final Logger log;
    protected final ScanSession scanSession;

    protected String imageRegistryUserName;
    protected String imageRegistryUserPassword;

    /**
     * @param prefix the processor's own prefix; items with either prefix are read alike
     */
    protected AbstractContainerFileProcessor(Logger log, ScanSession scanSession, String prefix) {
        this.log = log;
        this.scanSession = scanSession;
    }

    /**
     * A plain prefix test on the path as File renders it.
     */
    public static boolean isContainerFile(File file) {
        return CONTAINER_FILE_PREFIXES.stream().anyMatch(file.getPath()::startsWith);
    }

    /**
     * Scans the image the item names, with the registry credentials of the session, and gives the
     * report as JSON.
     */
    public String process(TFile file, FileVisitor fileVisitor) {
        // Read on every call before doProcess, so the subclass works with this session's
        // credentials.
        imageRegistryUserName = getValue("NEXUS_CONTAINER_IMAGE_REGISTRY_USER");
        imageRegistryUserPassword = getValue("NEXUS_CONTAINER_IMAGE_REGISTRY_PASSWORD");
        return doProcess(file, fileVisitor);
    }

    protected abstract String doProcess(TFile file, FileVisitor fileVisitor);

    protected String getValue(String key) {
        return scanSession.getEnvVar(key);
    }

    /**
     * Splits the item path after its prefix into registry URL, image and tag; the tag defaults to
     * "latest" and the registry stays null when none is named.
     */
    protected RegistryImageTagDto getRegistryImageTag(String itemPath) {
        RegistryImageTagDto registryImageTagDto = new RegistryImageTagDto();
        String reference = itemPath;
        for (String prefix : CONTAINER_FILE_PREFIXES) {
            if (itemPath.startsWith(prefix)) {
                reference = itemPath.substring(prefix.length());
            }
        }

        Matcher matcher = REGISTRY_URL.matcher(reference);
        if (matcher.matches()) {
            registryImageTagDto.remoteRegistry = matcher.group(1) + "://" + matcher.group(2);
            reference = matcher.group(3);
        }

        // A colon before the last slash belongs to a host or a drive, not to the tag.
        int colon = reference.lastIndexOf(':');
        // Examples: "team/app:2" gives image "team/app" and tag "2". In "reg:5000/app" the colon
        // comes before the last slash, so the whole string is the image and the tag is "latest".
        if (colon > reference.lastIndexOf('/') && colon < reference.length() - 1) {
            registryImageTagDto.image = reference.substring(0, colon);
            registryImageTagDto.tag = reference.substring(colon + 1);
        } else {
            // Only a trailing colon is cut, so "app:" becomes image "app" with tag "latest".
            registryImageTagDto.image = reference.endsWith(":") ? reference.substring(0, colon) : reference;
            registryImageTagDto.tag = DEFAULT_TAG;
        }
        return registryImageTagDto;
    }

    protected static class RegistryImageTagDto {
        String remoteRegistry;
        String image;
        String tag;
    }
}
