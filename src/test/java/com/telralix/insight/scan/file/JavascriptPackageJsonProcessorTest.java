/*
 * Checks how JavascriptPackageJsonProcessor reads package.json. process reduces one file to
 * selected fields, and readPackageJsonGivenSibling takes a file beside a package.json plus a
 * filter on files. From these it merges dependencies from npm workspaces or pnpm workspace
 * packages and resolves pnpm catalog references. Results are compared as maps of package name to
 * version text.
 */
package com.telralix.insight.scan.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavascriptPackageJsonProcessorTest {

    @TempDir
    Path dir;

    private final JavascriptPackageJsonProcessor processor = new JavascriptPackageJsonProcessor();

    /**
     * Swaps single quotes for double quotes, so JSON and YAML can be written in Java strings
     * without escapes, and creates parent folders.
     */
    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text.replace('\'', '"'));
    }

    /**
     * Only the sibling's folder matters: the yarn.lock need not exist, and the filter accepts
     * every file.
     */
    private JavascriptScannerResult readBeside(Path root) {
        return processor.readPackageJsonGivenSibling(new TFile(root.resolve("yarn.lock").toFile()), f -> true);
    }

    @Test
    void processKeepsOnlyTheMappedFields() throws IOException {
        write(dir.resolve("package.json"),
                "{'name':'app','version':'1.0.0','scripts':{'test':'jest'},'dependencies':{'a':'^1.0.0'}}");
        // Field order follows the input, and scripts is dropped.
        assertEquals("{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"a\":\"^1.0.0\"}}",
                processor.process(new TFile(dir.resolve("package.json").toFile())));
    }

    @Test
    void npmWorkspacesAreMergedWithoutLocalReferences() throws IOException {
        write(dir.resolve("package.json"), "{'name':'root','workspaces':{'packages':['packages/*','tools']},"
                + "'dependencies':{'x':'1.0.0','own':'file:./own'}}");
        write(dir.resolve("packages/a/package.json"), "{'dependencies':{'y':'^2.0.0','b':'workspace:*','l':'../l'}}");
        write(dir.resolve("packages/b/package.json"), "{'dependencies':{'x':'2.0.0'},'devDependencies':{'z':'3'}}");
        write(dir.resolve("packages/skipped/package.json"), "{'dependencies':{'s':'1'}}");
        write(dir.resolve("tools/package.json"), "{'optionalDependencies':{'fsevents':'^2'}}");

        // The filter rejects the skipped package, so its dependency s never appears.
        JavascriptScannerResult result = processor.readPackageJsonGivenSibling(
                new TFile(dir.resolve("yarn.lock").toFile()), f -> !f.getPath().contains("skipped"));

        // x is declared 1.0.0 at the root and 2.0.0 in packages/b, and the workspace value wins.
        // The workspace: and relative path references to local packages are dropped, but the
        // root's file: reference is kept.
        assertEquals(Map.of("x", "2.0.0", "y", "^2.0.0", "own", "file:./own"), result.getDependencies());
        assertEquals(Map.of("z", "3"), result.getDevDependencies());
        assertEquals(Map.of("fsevents", "^2"), result.getOptionalDependencies());

        // A filter that rejects everything, the root package.json included, gives null, and so
        // does a folder with no package.json of its own.
        assertNull(processor.readPackageJsonGivenSibling(new TFile(dir.resolve("yarn.lock").toFile()), f -> false));
        assertNull(readBeside(dir.resolve("packages")));
    }

    @Test
    void pnpmWorkspaceResolvesDefaultAndNamedCatalogs() throws IOException {
        write(dir.resolve("pnpm-lock.yaml"), "lockfileVersion: '9.0'\n");
        write(dir.resolve("pnpm-workspace.yaml"), "packages:\n  - 'apps/**'\ncatalog:\n  react: ^18.2.0\n"
                + "catalogs:\n  legacy:\n    lodash: 4.17.21\n");
        // pnpm-workspace.yaml lists packages, so these npm workspaces are not read
        write(dir.resolve("package.json"), "{'workspaces':['libs/*'],'dependencies':{'react':'catalog:'}}");
        write(dir.resolve("libs/l/package.json"), "{'dependencies':{'ignored':'1'}}");
        // catalog:legacy names an entry under catalogs, catalog:nope names no catalog and stays as
        // written, and workspace:^ is dropped as a local reference.
        write(dir.resolve("apps/web/package.json"), "{'dependencies':{'lodash':'catalog:legacy',"
                + "'missing':'catalog:nope','ui':'workspace:^'}}");
        write(dir.resolve("apps/web/deep/package.json"), "{'devDependencies':{'vite':'catalog:'}}");

        JavascriptScannerResult result = readBeside(dir);

        assertEquals(Map.of("react", "^18.2.0", "lodash", "4.17.21", "missing", "catalog:nope"),
                result.getDependencies());
        // no catalog entry for vite: the reference stays as written
        assertEquals(Map.of("vite", "catalog:"), result.getDevDependencies());

        // without packages in pnpm-workspace.yaml, package.json workspaces are merged after the
        // catalogs were resolved, so their catalog references stay
        write(dir.resolve("pnpm-workspace.yaml"), "catalog:\n  react: ^18.2.0\n  ignored: 2.0.0\n");
        write(dir.resolve("libs/l/package.json"), "{'dependencies':{'ignored':'catalog:'}}");
        // The root's react still resolves to ^18.2.0, but the libs/l reference stays catalog: even
        // though the catalog now lists ignored.
        assertEquals(Map.of("react", "^18.2.0", "ignored", "catalog:"), readBeside(dir).getDependencies());
    }
}
