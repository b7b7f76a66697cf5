/*
 * Tests DockerUtils on folders laid out like an extracted "docker save" tar: recognising one from
 * manifest.json, ordering its children by the manifest's layers, and spotting whiteout names.
 * Manifests that lack the expected shape must not count as images, and sortChildren then returns
 * its input unchanged.
 */
package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.file.JavascriptPackageJsonProcessorTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DockerUtilsTest {

    @TempDir
    Path dir;

    @Test
    void readsDockerSaveLayoutInManifestOrder() throws IOException {
        // The three layer entries take three forms: a layer.tar under a folder, a path with a
        // leading slash, and a blob path with no layer.tar.
        write(dir.resolve("manifest.json"), "[{'Config':'c.json','RepoTags':['x:1'],"
                + "'Layers':['aaa/layer.tar','/blobs/sha256/bbb/layer.tar','blobs/sha256/ccc']}]");
        // Only aaa exists as a child here; the blob layers are named only in the manifest.
        Files.createDirectories(dir.resolve("aaa"));
        Files.writeString(dir.resolve("c.json"), "{}");
        List<File> children = List.of(dir.resolve("aaa").toFile(), dir.resolve("c.json").toFile(),
                dir.resolve("manifest.json").toFile());

        assertTrue(DockerUtils.isDockerImage(children));
        List<String> sorted = DockerUtils.sortChildren(children).stream()
                .map(f -> dir.relativize(Path.of(f.getPath())).toString()).collect(Collectors.toList());
        // last layer first, each as its folder, the manifest last; the config is left out
        assertEquals(List.of("blobs/sha256/ccc", "blobs/sha256/bbb/layer.tar", "aaa", "manifest.json"), sorted);

        // Only a .wh. prefix on the last name component marks a file as removed; the same prefix
        // on a folder name does not.
        assertTrue(DockerUtils.isRemoved("usr/lib/.wh.old.so"));
        assertFalse(DockerUtils.isRemoved("usr/.wh.lib/kept.so"));
    }

    @Test
    void otherManifestsAreNoImage() throws IOException {
        Path manifest = dir.resolve("manifest.json");
        List<File> children = List.of(manifest.toFile());
        // Each text fails in a different way: an empty array, an entry with only Layers, an object
        // in place of an array, and a number in place of an entry.
        for (String text : new String[] {"[]", "[{'Layers':[]}]", "{'schemaVersion':2}", "[1]"}) {
            write(manifest, text);
            assertFalse(DockerUtils.isDockerImage(children), text);
        }
        // When the children are not an image, sortChildren returns the same list instance.
        assertSame(children, DockerUtils.sortChildren(children));
        // A folder with no manifest.json is not an image.
        assertFalse(DockerUtils.isDockerImage(List.of(dir.resolve("other.json").toFile())));
    }
}
