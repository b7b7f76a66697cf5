package com.telralix.insight.scan.file;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.io.Paths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DockerUtils {

    // Docker-based image may use Whiteout Files to mark the removal of files from the image, these files start with
    // ".wh.", this is the AUFS Whiteout format
    public static final String WHITEOUT_PREFIX = ".wh.";

    /**
     * Returns the first exact, case-sensitive name match in array order, or null when nothing
     * matches or the array is empty.
     */
    static File findFirstFileByName(File[] files, String filename) {
        for (File candidate: files) {
            if (candidate.getName().equals(filename)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Parse the manifest.json file if it exists on the provided file
     *
     * @param manifestFile docker image manifest file
     * @return unmodifiable list of the layers of the first manifest entry, in reverse order
     */
    public static List<String> parseDockerManifest(File manifestFile) {
        try (Reader reader = new InputStreamReader(new TFileInputStream(manifestFile), StandardCharsets.UTF_8)) {
            LinkedList<String> dockerImageLayers = new LinkedList<>();
            Gson gson = new Gson();
            DockerManifest[] manifest = gson.fromJson(reader, DockerManifest[].class);
            // Only the first manifest entry is read. A JSON null, an empty array or an entry
            // without layers gives an empty list.
            if (manifest != null && manifest.length > 0) {
                String[] layers = manifest[0].layers;
                if (layers != null) {
                    for (String layer : layers) {
                        // addFirst reverses manifest order, so the last listed layer comes first.
                        // Layers [a, b, c] give [c, b, a].
                        dockerImageLayers.addFirst(layer);
                    }
                }
            }
            return Collections.unmodifiableList(dockerImageLayers);
        }
        catch (FileNotFoundException e) {
            // A missing manifest becomes a JsonIOException, which is a JsonParseException, so
            // isDockerImage treats it as "not an image". Other read failures are wrapped
            // unchecked.
            throw new JsonIOException("Unable to read docker manifest.", e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parse the manifest.json files layers for docker image layers and return their folders as File
     *
     * @param parent Layers' parent folder
     * @param layers List of docker image layer files listed in manifest.json
     * @return List of Files representing folders containing docker image layer files
     */
    public static List<File> getDockerLayers(File parent, List<String> layers) {
        LinkedList<File> dockerImageLayers = new LinkedList<>();
        for (String layer: layers) {
            String layerDir = layer;
            // Handle both "56dad458.../layer.tar" & "/blobs/sha256/56dad458d.../layer.tar" formats
            if (layerDir.startsWith("/")) {
                layerDir = layerDir.substring(1);
            }
            // Paths under blobs/sha256 are kept whole. Other paths with a slash are cut to their
            // parent, so "abc/layer.tar" becomes "abc".
            if (!layerDir.startsWith("blobs/sha256") && layerDir.contains("/")) {
                layerDir = new Paths.Splitter('/', false).split(layer).getParentPath();
            }

            // A bare name without a slash is kept as is. Blank entries are dropped.
            if (StringUtils.isNotBlank(layerDir)) {
                dockerImageLayers.addLast(new TFile(parent, layerDir));
            }
        }
        // The list is mutable; listChildrenInManifestOrder appends the manifest to it.
        return dockerImageLayers;
    }

    public static boolean isDockerImage(List<? extends File> children) {
        File[] childrenFiles = children.toArray(new File[children.size()]);
        File manifestJson = findFirstFileByName(childrenFiles, "manifest.json");
        if (manifestJson == null) {
            return false;
        }
        try {
            List<String> dockerImageLayers = parseDockerManifest(manifestJson);
            // A manifest whose first entry lists no layers does not count as an image.
            return !dockerImageLayers.isEmpty();
        } catch (IllegalStateException | JsonParseException e) {
            // "Illegal state" means that manifest.json are no docker-style manifest entries
            return false;
        }
    }

    /**
     * Only the last name element is checked, so "a/.wh.b/c" is not reported as removed.
     */
    public static boolean isRemoved(String path) {
        return new File(path).getName().startsWith(WHITEOUT_PREFIX);
    }

    public static List<File> sortChildren(List<File> children) {
        File[] childrenFiles = children.toArray(new File[children.size()]);
        File manifestJson = findFirstFileByName(childrenFiles, "manifest.json");

        // Without a manifest that is a regular file, the list is returned unchanged.
        if (manifestJson != null && manifestJson.isFile()) {
            return listChildrenInManifestOrder(children, manifestJson);
        }
        return children;
    }

    private static List<File> listChildrenInManifestOrder(List<File> children, File manifestJson) {
        try {
            List<String> dockerImageLayers = parseDockerManifest(manifestJson);

            File dockerBasedir = manifestJson.getParentFile();

            List<File> dockerLayers = getDockerLayers(dockerBasedir, dockerImageLayers);
            // The result holds the layers in reversed manifest order, then the manifest last.
            // Children not named in the manifest are left out.
            dockerLayers.add(manifestJson);
            return dockerLayers;
        } catch (JsonSyntaxException | IllegalStateException e) {
            // "Illegal state" means that manifest.json are no docker-style manifest entries
            return children;
        }
    }

}
