/*
 * Finds application-level package metadata inside an unpacked container image and turns each match
 * into AppPackage records, keyed by the image-relative filename. isAppsPkgFile is a static filter
 * on the relative name, and for Go it also checks the file on disk. extractAppPkg then sends the
 * file to exactly one ecosystem parser, testing the ecosystems in the same order as the filter, so
 * the first match wins and anything left over is tried as a Go binary. Every parser writes into
 * the shared pkgs map, which callers read through getPkgs. Java archives are read as zips and
 * searched one level into nested archives, and one dedup set is shared across each top-level
 * archive.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.telralix.insight.scan.container.image.CustomUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class Apps {

    /**
     * Type strings passed as the first AppPackage argument. JAR is also the fallback vendor for
     * manifest packages, and it is rejected when it appears as a pom artifactId or a manifest
     * title.
     */
    public static final String JAR = "jar";
    public static final String DOT_NET = ".NET";
    public static final String GOLANG = "golang";
    public static final String NODE_JS = "npm";
    public static final String PYTHON = "python";
    public static final String RUBY = "ruby";
    public static final String PHP = "php";
    private static final Logger log = LoggerFactory.getLogger(Apps.class);
    private static final Set<String> NODE_MODULES = Collections.singleton("node_modules");
    private static final String NODE_PACKAGE = "package.json";
    /**
     * 10 MiB (10,485,760 bytes). A .deps.json file larger than this is skipped before any JSON
     * parsing.
     */
    private static final long DOTNET_DEPS_MAX_SIZE = 10 * 1024 * 1024;
    /**
     * 4 KiB cap for version.php, which only needs to hold a single version assignment line.
     */
    private static final long WP_VERSION_MAX_SIZE = 4 * 1024;
    private static final String WP_NAME = "Wordpress";
    private static final String WP_VER_FILE_SUFFIX = CustomUtils.normalizePathSeparators("wp-includes/version.php");
    /**
     * Starts with a separator, so endsWith matches only a file named exactly composer.lock and
     * not, for example, my-composer.lock.
     */
    private static final String COMPOSER_FILE = CustomUtils.normalizePathSeparators("/composer.lock");
    private static final String RLANG = "r";
    private static final String R_DESC_FILE_NAME = "DESCRIPTION";
    /**
     * These R prefixes have no leading separator, so isRlangPackage only matches filenames given
     * relative to the image root.
     */
    private static final String R_DEFAULT_PATH = CustomUtils.normalizePathSeparators("usr/lib/R/library/");
    private static final String R_DEFAULT_PATH2 = CustomUtils.normalizePathSeparators("usr/local/lib/R/library/");
    private static final String R_REPOSITORY_PATH = CustomUtils.normalizePathSeparators("usr/local/lib/R/site-library/");

    /**
     * Group 1 is the name, group 2 the version and group 3 the metadata file. For
     * "/x/six-1.16.0-py3.8.egg-info/PKG-INFO", group 1 is "six" and group 2 is "1.16.0". The
     * trailing "-py3.8" is absorbed by the optional run and dropped.
     */
    private static final Pattern PYTHON_PATTERN = Pattern.compile(
            "/([a-zA-Z0-9_\\.]+)-([a-zA-Z0-9\\.]+)[\\-a-zA-Z0-9\\.]*\\.(egg-info/PKG-INFO|dist-info/WHEEL)$");

    /**
     * Suffix of wheel metadata files whose Tag lines are read for the pypi variant qualifier.
     */
    private static final String WHEEL_SUFFIX = "dist-info/WHEEL";

    /**
     * Capability toggle for the pypi variant qualifier.
     * Default ON. set {@code insight.scan.python.variant.qualifier.enabled=false} to disable and
     * keep producing bare pypi coordinates.
     */
    static final String PYPI_VARIANT_QUALIFIER_PROPERTY = "insight.scan.python.variant.qualifier.enabled";

    /**
     * Prefix of the Tag lines in a wheel's {@code dist-info/WHEEL} metadata.
     */
    private static final String WHEEL_TAG_PREFIX = "Tag:";
    /**
     * Set as the extension only when a wheel qualifier was found, so packages without a qualifier
     * keep the default extension.
     */
    private static final String PYTHON_WHEEL_EXTENSION = "whl";
    /**
     * Used with matches(), so the whole token must consist of lowercase letters, digits and
     * underscores, and an empty token fails.
     */
    private static final Pattern WHEEL_TAG_TOKEN = Pattern.compile("[a-z0-9_]+");
    /**
     * Size cap for WHEEL metadata files, overridable via {@code insight.scan.python.wheel.max.bytes}.
     */
    private static final long WHEEL_MAX_SIZE = Long.getLong("insight.scan.python.wheel.max.bytes", 64 * 1024);

    /**
     * The name may contain hyphens, but the version allows only digits and dots. For
     * "/g/net-http-0.3.2.gemspec", backtracking gives name "net-http" and version "0.3.2". A
     * version with letters, such as "1.0.beta", does not match.
     */
    private static final Pattern RUBY_PATTERN = Pattern.compile("/([a-zA-Z0-9_\\-]+)-([0-9\\.]+)\\.gemspec$");
    /**
     * The top-level archive is depth 0 and its nested archives are depth 1. Archives found inside
     * those would be depth 2, which is skipped.
     */
    private static final int JAR_MAX_DEPTH = 2;
    private static final String JAVA_POM_PROPERTY = "pom.properties";
    private static final String JAVA_POM_GROUP_ID = "groupId=";
    private static final String JAVA_POM_ARTIFACT_ID = "artifactId=";
    private static final String JAVA_POM_VERSION = "version=";
    private static final String JAVA_MANIFEST = "MANIFEST.MF";
    /**
     * Counts only lines that do not start with a space. Continuation lines are therefore free, and
     * at most 20 logical header lines are examined.
     */
    private static final int JAVA_MANIFEST_MAX_LINES = 20;
    private static final String JAVA_MANIFEST_IMPL_VENDOR_ID = "Implementation-Vendor-Id:";
    private static final String JAVA_MANIFEST_IMPL_VERSION = "Implementation-Version:";
    private static final String JAVA_MANIFEST_IMPL_TITLE = "Implementation-Title:";
    private static final String JAVA_MANIFEST_BUNDLE_VENDOR = "Bundle-Vendor:";
    private static final String JAVA_MANIFEST_BUNDLE_VERSION = "Bundle-Version:";
    private static final String JAVA_MANIFEST_BUNDLE_SYM_NAME = "Bundle-SymbolicName:";
    private static final String JAVA_MANIFEST_BUNDLE_NAME = "Bundle-Name:";

    /**
     * Maps a key to the packages found for it. The key is the image-relative filename, or
     * "outer:entry" for a nested archive. Parsers put or replace whole lists rather than merging
     * them.
     */
    private final Map<String, List<AppPackage>> pkgs = new HashMap<>();
    /**
     * When false, extractAppPkg skips any filename already present in pkgs. When true, the file is
     * parsed again and its entry can be overwritten.
     */
    private final boolean replace;

    public Apps(boolean replace) {
        this.replace = replace;
    }

    public static boolean isAppsPkgFile(String filename, String fullpath) {
        // The cheap name checks come first, and || stops at the first true result. isGolang, which
        // reads the file, therefore runs only when every name check has failed.
        return isNodejs(filename)
                || isJava(filename)
                || isPython(filename)
                || isRuby(filename)
                || isDotNet(filename)
                || isWordpress(filename)
                || isPhpComposer(filename)
                || isRlangPackage(filename)
                || isGolang(fullpath);
    }

    private static boolean isNodejs(String filename) {
        // Requires "node_modules" anywhere in the path, so a package.json outside any node_modules
        // directory is not treated as a package.
        return NODE_MODULES.stream().anyMatch(filename::contains) && filename.endsWith(NODE_PACKAGE);
    }

    private static boolean isJava(String filename) {
        // A case-sensitive extension test. It is also applied to zip entry names to detect nested
        // archives.
        return filename.endsWith(".war") || filename.endsWith(".jar") || filename.endsWith(".ear") || filename.endsWith(".aar");
    }

    private static boolean isPython(String filename) {
        return PYTHON_PATTERN.matcher(filename).find();
    }

    private static boolean isRuby(String filename) {
        return RUBY_PATTERN.matcher(filename).find();
    }

    private static boolean isDotNet(String filename) {
        return filename.endsWith(".deps.json");
    }

    private static boolean isWordpress(String filename) {
        return filename.endsWith(WP_VER_FILE_SUFFIX);
    }

    private static boolean isPhpComposer(String filename) {
        return filename.endsWith(COMPOSER_FILE);
    }

    public static boolean isRlangPackage(String filename) {
        // DESCRIPTION files only count under the three R library roots. For example,
        // "usr/lib/R/library/Rcpp/DESCRIPTION" matches, but "opt/R/Rcpp/DESCRIPTION" does not.
        if (!filename.endsWith(R_DESC_FILE_NAME)) {
            return false;
        }
        return filename.startsWith(R_DEFAULT_PATH)
                || filename.startsWith(R_REPOSITORY_PATH)
                || filename.startsWith(R_DEFAULT_PATH2);
    }

    private static boolean isGolang(String fullpath) {
        try {
            Path path = Paths.get(fullpath);
            if (!Files.isRegularFile(path)) {
                return false;
            }
            try {
                // Any exception from reading build info means "not a Go binary". The outer catch
                // covers failures such as an invalid path string and logs them at error level.
                Golang.readRawBuildInfo(path, true);
                return true;
            } catch (Exception ignored) {
                // ignore and return false
            }
            return false;
        } catch (Exception e) {
            log.error("Error checking if file is a Go executable", e);
            return false;
        }
    }

    /**
     * Returns the live map itself, so later extractAppPkg calls keep changing what the caller
     * holds.
     */
    public Map<String, List<AppPackage>> getPkgs() {
        return pkgs;
    }

    public void extractAppPkg(String filename, String fullpath, Path imageDirectory) {
        // For Java, the top-level archive is stored under origJar, which equals filename at depth
        // 0, so this check also skips archives that were already parsed.
        if (pkgs.containsKey(filename) && !replace) {
            return;
        }

        try {
            if (isNodejs(filename)) {
                // The order of the checks matches isAppsPkgFile, so a name is handled by the same
                // ecosystem that the filter accepted it for.
                parseNodePackage(filename, fullpath);
            } else if (isJava(filename)) {
                try (ZipFile zipFile = new ZipFile(fullpath)) {
                    Set<String> dedup = new HashSet<>();
                    // A fresh dedup set for each top-level archive, shared by all nested
                    // recursion, so a coordinate found in two nested jars is recorded once.
                    parseJarPackage(zipFile, filename, filename, fullpath, fullpath, 0, dedup, imageDirectory);
                } catch (Exception e) {
                    // An empty file makes ZipFile fail with a ZipException and is logged at info
                    // level. If Files.size itself throws here, the outer catch logs it.
                    if (e instanceof ZipException && Files.size(Path.of(fullpath)) == 0)
                        log.info("Empty Java package at {}", fullpath);
                    else
                        log.warn("Error extracting Java package from {}", fullpath, e);
                }
            } else if (isPython(filename)) {
                parsePythonPackage(filename, fullpath);
            } else if (isRuby(filename)) {
                parseRubyPackage(filename);
            } else if (isDotNet(filename)) {
                parseDotNetPackage(filename, fullpath);
            } else if (isWordpress(filename)) {
                parseWordpressPackage(filename, fullpath);
            } else if (isPhpComposer(filename)) {
                parsePhpComposerJson(filename, fullpath);
            } else if (isRlangPackage(filename)) {
                parseRLangPackage(filename, fullpath);
            } else {
                // This is the fallback for every name not matched above, so non-Go files also land
                // here. parseGolangPackage only logs those at debug level.
                parseGolangPackage(filename, fullpath);
            }
        } catch (Exception e) {
            log.error("Error extracting app package", e);
        }
    }

    /**
     * Scans lines as text instead of parsing JSON. It takes the value between the key's opening
     * quote and the last quote on the line; for example, `"name": "lodash",` gives "lodash".
     * Scanning stops at the first line where both name and version are non-blank.
     */
    private void parseNodePackage(String filename, String fullpath) {
        String version = null;
        String name = null;

        // Read the file line by line and process it
        try (BufferedReader reader = new BufferedReader(new FileReader(fullpath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Process the line
                line = line.trim();
                if (line.startsWith("\"version\":")) {
                    // The offset assumes exactly one space after the colon, and end > start guards
                    // against lines with no closing quote after the value.
                    int start = line.indexOf("\"version\": \"") + "\"version\": \"".length();
                    int end = line.lastIndexOf("\"");

                    if (end > start) {
                        version = line.substring(start, end);
                    }
                } else if (line.startsWith("\"name\": \"")) {
                    int start = line.indexOf("\"name\": \"") + "\"name\": \"".length();
                    int end = line.lastIndexOf("\"");

                    if (end > start) {
                        name = line.substring(start, end);
                    }
                }

                // stop once both name and version are non-blank
                if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version)) {
                    break;
                }
            }
        } catch (IOException e) {
            log.error("Failed to read file: {}", fullpath, e);
            return;
        }

        // When either value is missing, nothing is stored, so any list already held for this
        // filename stays unchanged.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(version)) {
            return;
        }

        AppPackage pkg = new AppPackage(NODE_JS, name, version, filename);
        pkgs.put(filename, newAppPackageList(pkg));
    }

    /**
     * Creates a temp directory under imageDirectory for copies of nested archives. The label is
     * origJar at depth 0; at depth 1 it becomes, for example, "app.war:WEB-INF/lib/foo.jar".
     */
    void parseJarPackage(ZipFile zipFile, String origJar, String filename, String fullpath, String topLevelFullPath, int depth, Set<String> dedup, Path imageDirectory) {
        Path tempDir;
        try {
            tempDir = Files.createTempDirectory(imageDirectory, "jar-content-");
        } catch (IOException e) {
            log.error("Unable to create temp dir for {}", fullpath, e);
            return;
        }

        String path = origJar;
        if (depth > 0) {
            path = origJar + ":" + filename;
        }

        // Results are collected locally and merged with putAll once the loop ends. Each label's
        // list therefore replaces any earlier list under the same key in pkgs.
        Map<String, List<AppPackage>> packagesMap = new HashMap<>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();

            if (entry.isDirectory()) {
                continue;
            }

            if (isJava(entry.getName())) {
                // At depth 0 this is 1 < 2, so nested archives are opened; at depth 1 it is 2 >=
                // 2, so their nested archives are skipped.
                if (depth + 1 >= JAR_MAX_DEPTH) {
                    continue;
                }

                try (InputStream jarFile = zipFile.getInputStream(entry)) {
                    Path dstPath = tempDir.resolve(Paths.get(entry.getName()).getFileName());
                    // Nested jars of the same name in different folders replace each other's copy.
                    Files.copy(jarFile, dstPath, StandardCopyOption.REPLACE_EXISTING);
                    // The copy is opened as its own zip. The entry name becomes the label suffix,
                    // and topLevelFullPath is passed through unchanged so every result points at
                    // the outer file on disk.
                    try (ZipFile jarReader = new ZipFile(dstPath.toFile())) {
                        parseJarPackage(jarReader, origJar, entry.getName(), dstPath.toString(), topLevelFullPath, depth + 1, dedup, imageDirectory);
                    }
                } catch (IOException e) {
                    // The failure is logged and the loop continues with the remaining entries of
                    // the current archive.
                    log.error("Error processing file {}", filename, e);
                }
            } else if (entry.getName().endsWith(JAVA_POM_PROPERTY)) {
                // Matched by suffix, so pom.properties files under any folder, such as
                // META-INF/maven/g/a/, are read. These and manifests share packagesMap and dedup.
                parseJavaPomProperties(entry, zipFile, path, topLevelFullPath, packagesMap, dedup);
            } else if (entry.getName().endsWith(JAVA_MANIFEST)) {
                parseJavaManifest(entry, zipFile, path, topLevelFullPath, packagesMap, dedup);
            }
        }
        pkgs.putAll(packagesMap);
    }

    /**
     * Reads "key=value" lines by exact prefix, so a line such as "groupId = x" or one with leading
     * spaces is ignored. Reading stops once all three values are non-blank.
     */
    void parseJavaPomProperties(ZipEntry entry, ZipFile zipFile, String path, String topLevelFullPath, Map<String, List<AppPackage>> packagesMap, Set<String> dedup) {
        String groupId = null, version = null, artifactId = null;

        try (InputStream inputStream = zipFile.getInputStream(entry);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(JAVA_POM_GROUP_ID)) {
                    groupId = line.substring(JAVA_POM_GROUP_ID.length()).trim();
                } else if (line.startsWith(JAVA_POM_VERSION)) {
                    version = line.substring(JAVA_POM_VERSION.length()).trim();
                } else if (line.startsWith(JAVA_POM_ARTIFACT_ID)) {
                    artifactId = line.substring(JAVA_POM_ARTIFACT_ID.length()).trim();
                }

                if (StringUtils.isNoneBlank(groupId, version, artifactId)) {
                    break;
                }
            }
        } catch (IOException e) {
            log.error("Open pom property fail for {}", entry.getName(), e);
            return;
        }

        // Any missing field, or an artifactId equal to "jar", means no package is recorded for
        // this properties file.
        if (StringUtils.isAnyBlank(groupId, version, artifactId) || JAR.equals(artifactId)) {
            log.info("Missing artifactId, groupId, or version for {}", path);
            return;
        }

        AppPackage pkg = new AppPackage(JAR, String.format("%s:%s", groupId, artifactId), version, path);
        pkg.setFullPath(topLevelFullPath);

        // The dedup key joins the package's file name, module name and version. A coordinate seen
        // earlier anywhere in the same top-level archive is dropped.
        String key = String.format("%s-%s-%s", pkg.getFileName(), pkg.getModuleName(), pkg.getVersion());
        if (dedup.add(key)) {
            List<AppPackage> packages = packagesMap.get(path);
            if (packages == null) {
                packages = new ArrayList<>();
                packages.add(pkg);
                packagesMap.put(path, packages);
            } else {
                // Before adding, removes entries that have the same version and whose
                // isIdentificationFromPreferredSource is false, whatever their module name. For
                // example, an existing "x:y" 1.0 of that kind is replaced by "g:a" 1.0.
                packages.removeIf(appPackage -> pkg.getVersion().equals(appPackage.getVersion()) && !appPackage.isIdentificationFromPreferredSource());
                packages.add(pkg);
            }
        }

    }

    /**
     * Unlike the pom path, an accepted package is simply appended to the label's list. Any
     * exception is logged, and the same packagesMap is returned either way.
     */
    Map<String, List<AppPackage>> parseJavaManifest(ZipEntry entry, ZipFile zipFile, String path, String topLevelFullPath, Map<String, List<AppPackage>> packagesMap, Set<String> dedup) {
        try (InputStream inputStream = zipFile.getInputStream(entry);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            AppPackage pkg = parseJavaJarManifestFile(path, reader);
            if (pkg != null) {
                pkg.setFullPath(topLevelFullPath);
                String key = String.format("%s-%s-%s", pkg.getFileName(), pkg.getModuleName(), pkg.getVersion());
                if (dedup.add(key)) {
                    packagesMap.computeIfAbsent(path, k -> new ArrayList<>()).add(pkg);
                }
            }
        } catch (Exception e) {
            log.error("Open manifest file fail for {}", entry.getName(), e);
        }
        return packagesMap;
    }

    /**
     * Implementation-Vendor-Id outranks Bundle-Vendor, and Implementation-Title outranks
     * Bundle-Name, in either order of appearance, because the Implementation values overwrite and
     * set the flags. For version, the last Implementation-Version or Bundle-Version line wins.
     */
    AppPackage parseJavaJarManifestFile(String path, BufferedReader reader) throws IOException {
        String vendorId = null;
        String version = null;
        String title = null;
        String symName = null;
        boolean vendorSet = false;
        boolean titleSet = false;

        String line;
        for (int lineCount = 0; (line = reader.readLine()) != null; ) {
            if (!line.startsWith(" ")) {
                lineCount++;
                // Stops before handling the 21st non-continuation line, so headers beyond that
                // point are never seen.
                if (lineCount > JAVA_MANIFEST_MAX_LINES) {
                    break;
                }
            }

            if (line.startsWith(JAVA_MANIFEST_IMPL_VENDOR_ID)) {
                vendorId = line.substring(JAVA_MANIFEST_IMPL_VENDOR_ID.length()).trim();
                vendorSet = true;
            } else if (line.startsWith(JAVA_MANIFEST_IMPL_VERSION)) {
                version = line.substring(JAVA_MANIFEST_IMPL_VERSION.length()).trim();
            } else if (line.startsWith(JAVA_MANIFEST_IMPL_TITLE)) {
                title = line.substring(JAVA_MANIFEST_IMPL_TITLE.length()).trim();
                // Keeps only the text before the first ';'. For example, "foo;bar" becomes "foo",
                // and a title with no ';' is kept whole.
                title = title.split(";")[0];
                titleSet = true;
            } else if (line.startsWith(JAVA_MANIFEST_BUNDLE_VENDOR)) {
                if (!vendorSet) {
                    vendorId = line.substring(JAVA_MANIFEST_BUNDLE_VENDOR.length()).trim();
                }
            } else if (line.startsWith(JAVA_MANIFEST_BUNDLE_VERSION)) {
                version = line.substring(JAVA_MANIFEST_BUNDLE_VERSION.length()).trim();
            } else if (line.startsWith(JAVA_MANIFEST_BUNDLE_SYM_NAME)) {
                symName = line.substring(JAVA_MANIFEST_BUNDLE_SYM_NAME.length()).trim();
            } else if (line.startsWith(JAVA_MANIFEST_BUNDLE_NAME) && !titleSet) {
                title = line.substring(JAVA_MANIFEST_BUNDLE_NAME.length()).trim();
                title = title.split(";")[0];
            }

            // Once a version and both Implementation vendor and title have been seen, reading
            // stops early.
            if (StringUtils.isNotBlank(version) && titleSet && vendorSet) {
                break;
            }
        }

        if (symName != null) {
            // Strips OSGi directives from the first ';', e.g. "org.example.util;singleton:=true"
            // becomes "org.example.util". s > 0 leaves a name that starts with ';' unchanged.
            int s = symName.indexOf(";");
            if (s > 0) {
                symName = symName.substring(0, s);
            }

            // Two fixed symbolic names are mapped straight to known coordinates, and for
            // PostgreSQL this also requires the exact title.
            if ("org.apache.tomcat-embed-core".equals(symName)) {
                vendorId = "org.apache.tomcat.embed";
                title = "tomcat-embed-core";
            } else if ("org.postgresql.jdbc".equals(symName) && "PostgreSQL JDBC Driver".equals(title)) {
                vendorId = "org.postgresql";
                title = "postgresql";
            } else if (StringUtils.isBlank(vendorId) || vendorId.startsWith("%") || StringUtils.isBlank(title) || title.startsWith("%")) {
                int dot = symName.lastIndexOf(".");
                if (dot > 0) {
                    vendorId = symName.substring(0, dot);
                    title = symName.substring(dot + 1);
                }
            }
        }

        // The vendor falls back to "jar", so title "foo" with version "1.2" and no vendor becomes
        // "jar:foo".
        if (StringUtils.isBlank(vendorId) || vendorId.startsWith("%")) {
            vendorId = JAR;
        }

        // Returns null when there is no usable title, when the title is "jar", or when there is no
        // version.
        if (StringUtils.isBlank(title) || JAR.equals(title) || StringUtils.isBlank(version)) {
            return null;
        }

        return new AppPackage(JAR, String.format("%s:%s", vendorId, title), version, path, false);
    }

    private void parsePythonPackage(String filename, String fullpath) {
        Matcher matcher = PYTHON_PATTERN.matcher(filename);
        if (matcher.find()) {
            String name = matcher.group(1);
            String version = matcher.group(2);
            // Drops the metadata suffix from the package path. For example,
            // "/x/requests-2.31.0.dist-info/WHEEL" becomes "/x/requests-2.31.0".
            String pkgPath = filename
                    .replaceAll("\\.egg-info/PKG-INFO$", "")
                    .replaceAll("\\." + WHEEL_SUFFIX + '$', "");
            AppPackage pkg = new AppPackage(PYTHON, "python:" + name, version, pkgPath);

            // Only dist-info/WHEEL files can get a qualifier, and egg-info packages are always
            // stored without one. The property is read again on every call.
            if (isPypiVariantQualifierEnabled() && WHEEL_SUFFIX.equals(matcher.group(3))) {
                String qualifier = pypiQualifierFromWheelTags(readWheelTags(fullpath));
                // A null qualifier leaves the package with bare name and version, and no extension
                // is set.
                if (qualifier != null) {
                    pkg.setQualifier(qualifier);
                    pkg.setExtension(PYTHON_WHEEL_EXTENSION);
                    log.debug("Selected pypi variant qualifier {} for {}=={}", qualifier, name, version);
                }
            }

            pkgs.put(filename, newAppPackageList(pkg));
        }
    }

    /**
     * Ensures the "disabled" message is logged at most once per JVM, even when several threads
     * find the toggle off at the same time.
     */
    private static final AtomicBoolean PYPI_VARIANT_QUALIFIER_DISABLED_LOGGED = new AtomicBoolean();

    /**
     * Reads the capability toggle and logs once when it is found disabled.
     */
    private static boolean isPypiVariantQualifierEnabled() {
        // A missing property defaults to enabled. Any value other than case-insensitive "true"
        // disables the qualifier.
        boolean enabled = Boolean.parseBoolean(System.getProperty(PYPI_VARIANT_QUALIFIER_PROPERTY, "true"));
        if (!enabled && PYPI_VARIANT_QUALIFIER_DISABLED_LOGGED.compareAndSet(false, true)) {
            log.info("Pypi variant qualifier disabled via {}; emitting bare pypi coordinates", PYPI_VARIANT_QUALIFIER_PROPERTY);
        }
        return enabled;
    }

    /**
     * Reads every {@value #WHEEL_TAG_PREFIX} line from a wheel's {@code dist-info/WHEEL}.
     * File size capped at {@link #WHEEL_MAX_SIZE} before reading; returns an empty list on read errors.
     */
    private static List<String> readWheelTags(String fullpath) {
        List<String> tags = new ArrayList<>();
        try {
            Path path = Paths.get(fullpath);
            // Directories and missing files give an empty list, which pypiQualifierFromWheelTags
            // turns into null.
            if (!Files.isRegularFile(path)) {
                log.debug("Python wheel metadata is not a regular file, skipping: {}", fullpath);
                return tags;
            }
            long size = Files.size(path);
            if (size > WHEEL_MAX_SIZE) {
                log.debug("Python wheel metadata too large ({} > {} bytes), skipping: {}", size, WHEEL_MAX_SIZE, fullpath);
                return tags;
            }
            try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only lines starting exactly with "Tag:" at column 0 count. "Tag:
                    // cp311-cp311-manylinux2014_x86_64" adds "cp311-cp311-manylinux2014_x86_64".
                    if (line.startsWith(WHEEL_TAG_PREFIX)) {
                        tags.add(line.substring(WHEEL_TAG_PREFIX.length()).trim());
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Error reading Python wheel metadata from {}: {}", fullpath, e.getMessage());
            log.debug("Python wheel metadata read error details for {}", fullpath, e);
            // Discards any tags read before the failure, so a partly read file never yields a
            // qualifier.
            tags.clear();
        }
        return tags;
    }

    /**
     * Returns {@code <python>-<abi>-<platform>} iff at least one Tag line is present,
     * every Tag line has exactly three valid tokens, all agree on python and ABI,
     * and no {@code linux_*} or {@code any} platform is present.
     * <p>
     * Platforms from multiple Tag lines are joined with dots in order of first appearance.
     */
    static String pypiQualifierFromWheelTags(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        String python = null;
        String abi = null;
        // Insertion order keeps the first-seen order of platforms, and repeated platforms collapse
        // to one entry.
        Set<String> platforms = new LinkedHashSet<>();
        for (String tag : tags) {
            // An empty field also fails the token check. For example, "cp311--x86_64" splits into
            // three parts, but the middle part is empty.
            String[] parts = tag.split("-");
            if (parts.length != 3 || !isWheelTagToken(parts[0]) || !isWheelTagToken(parts[1]) || !isWheelTagToken(parts[2])) {
                return null;
            }
            if (parts[2].startsWith("linux_") || "any".equals(parts[2])) {
                return null;
            }
            if (python == null) {
                python = parts[0];
                abi = parts[1];
            } else if (!python.equals(parts[0]) || !abi.equals(parts[1])) {
                return null;
            }
            platforms.add(parts[2]);
        }
        // For example, Tags "cp311-cp311-manylinux_2_17_x86_64" and
        // "cp311-cp311-manylinux2014_x86_64" give
        // "cp311-cp311-manylinux_2_17_x86_64.manylinux2014_x86_64". A single "py3-none-any" Tag
        // gives null.
        return python + "-" + abi + "-" + String.join(".", platforms);
    }

    /**
     * Accepts only plain {@code [a-z0-9_]+} wheel tag tokens; rejecting anything else
     * keeps {@code -} (already a field separator) and other pathological characters out
     * of the qualifier.
     */
    private static boolean isWheelTagToken(String token) {
        return WHEEL_TAG_TOKEN.matcher(token).matches();
    }

    /**
     * Name and version come only from the gemspec file name; the file's contents are not read.
     */
    private void parseRubyPackage(String filename) {
        Matcher matcher = RUBY_PATTERN.matcher(filename);
        if (matcher.find()) {
            String name = matcher.group(1);
            String version = matcher.group(2);
            // For example, "/gems/specifications/rails-7.0.4.gemspec" is stored with package path
            // "/gems/specifications/rails-7.0.4".
            String pkgPath = filename.replaceAll("\\.gemspec$", "");
            AppPackage pkg = new AppPackage(RUBY, "ruby:" + name, version, pkgPath);
            pkgs.put(filename, newAppPackageList(pkg));
        }
    }

    private void parseDotNetPackage(String filename, String fullpath) {
        Path path = Paths.get(fullpath);

        // Check file size
        try {
            if (Files.size(path) > DOTNET_DEPS_MAX_SIZE) {
                log.error("File size too large: {}, max size: {}", fullpath, DOTNET_DEPS_MAX_SIZE);
                return;
            }
        } catch (IOException e) {
            log.error("Failed to stat file: {}", fullpath, e);
            return;
        }

        // Read and unmarshal JSON data
        DotNetPackage dotnetPackage;
        try {
            dotnetPackage = CustomUtils.readJsonValue(Files.newInputStream(path), DotNetPackage.class);
        } catch (IOException e) {
            log.error("Failed to read or unmarshal file: {}", fullpath, e);
            return;
        }

        List<AppPackage> packages = parseDotNetJsonData(filename, fullpath, dotnetPackage);

        // An empty result stores nothing, so an earlier list for this filename is kept.
        if (!packages.isEmpty()) {
            pkgs.put(filename, packages);
        }
    }

    private List<AppPackage> parseDotNetJsonData(String filename, String fullpath, DotNetPackage dotnetPackage) {
        Set<String> dedup = new HashSet<>();
        List<AppPackage> packages = new ArrayList<>();

        // Only the target section named by the runtime is used. Other runtimes' sections are
        // ignored, and a missing section yields an empty list.
        Map<String, DotNetPackage.DotNetDependency> targets = dotnetPackage.getTargets().get(dotnetPackage.getRuntime().getName());

        if (targets == null) {
            return packages;
        }

        // Each target key has the form "Name/Version". Its dependencies are added first, then the
        // target itself. For example, "MyApp/1.0.0" with {"Newtonsoft.Json":"13.0.1"} gives
        // ".NET:Newtonsoft.Json" 13.0.1 and ".NET:MyApp" 1.0.0.
        for (Map.Entry<String, DotNetPackage.DotNetDependency> targetEntry : targets.entrySet()) {
            String target = targetEntry.getKey();
            DotNetPackage.DotNetDependency dependency = targetEntry.getValue();

            if (dependency != null && dependency.getDependencies() != null) {
                for (Map.Entry<String, String> depEntry : dependency.getDependencies().entrySet()) {
                    String app = depEntry.getKey();
                    String version = depEntry.getValue();

                    // The key ".NET:name-version" means a library listed both as a dependency and
                    // as its own target is recorded only once.
                    String key = String.format("%s-%s", DOT_NET + ":" + app, version);
                    if (dedup.add(key)) {
                        AppPackage pkg = new AppPackage(DOT_NET, DOT_NET + ":" + app, version, filename);
                        packages.add(pkg);
                    }
                }
            }

            String[] nameVersion = splitDotNetModuleNameVersion(target);
            if (StringUtils.isNoneBlank(nameVersion[0], nameVersion[1])) {
                String key = String.format("%s-%s", DOT_NET + ":" + nameVersion[0], nameVersion[1]);
                if (dedup.add(key)) {
                    AppPackage pkg = new AppPackage(DOT_NET, DOT_NET + ":" + nameVersion[0], nameVersion[1], filename);
                    packages.add(pkg);
                }
            } else {
                log.error("Failed to determine .Net ModuleName: target: {}, filename: {}, fullpath: {}", target, filename, fullpath);
            }
        }

        return packages;
    }

    private String[] splitDotNetModuleNameVersion(String input) {
        // Only a key with exactly one '/' is split. "a" or "a/b/c" returns two blanks, which the
        // caller logs as an error.
        String[] splits = input.split("/");
        if (splits.length == 2) {
            return splits;
        }
        return new String[]{"", ""};
    }


    private void parseWordpressPackage(String filename, String fullpath) {
        Path path = Paths.get(fullpath);

        // Check file size
        try {
            if (Files.size(path) > WP_VERSION_MAX_SIZE) {
                log.error("File size too large: {}, max size: {}", fullpath, WP_VERSION_MAX_SIZE);
                return;
            }
        } catch (IOException e) {
            log.error("Failed to stat file: {}", fullpath, e);
            return;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(fullpath))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Matches only the exact assignment form. For "$wp_version = '6.4.2';", start is
                // 15 and the last quote is at 20, which gives "6.4.2".
                if (StringUtils.startsWith(line, "$wp_version = '")) {
                    int start = "$wp_version = '".length();
                    int end = StringUtils.lastIndexOf(line, "'");

                    if (end > start) {
                        String version = StringUtils.substring(line, start, end);
                        AppPackage pkg = new AppPackage(WP_NAME, WP_NAME, version, filename);
                        pkgs.put(filename, newAppPackageList(pkg));
                        // The first usable assignment ends the scan. A file without one stores
                        // nothing.
                        return;
                    }
                }
            }
        } catch (IOException e) {
            log.error("Failed to read file: {}", fullpath, e);
        }
    }

    private void parsePhpComposerJson(String filename, String fullpath) {
        Path path = Paths.get(fullpath);
        ComposerLock composerLock;

        // Read and unmarshal JSON data
        try {
            composerLock = CustomUtils.readJsonValue(Files.newInputStream(path), ComposerLock.class);
        } catch (IOException e) {
            log.error("Failed to read or unmarshal file: {}", fullpath, e);
            return;
        }

        // A file parsed again replaces the packages it gave before.
        pkgs.remove(filename);
        for (ComposerLock.ComposerPackage composerPackage : composerLock.getPackages()) {
            // Composer names turn "/" into ":", so "monolog/monolog" becomes
            // "php:monolog:monolog".
            AppPackage appPackage = new AppPackage(PHP, PHP + ":" + composerPackage.getName().replace("/", ":"), composerPackage.getVersion(), filename);
            // The first package starts this file's list and the rest are appended to it.
            if (!pkgs.containsKey(filename)) {
                pkgs.put(filename, newAppPackageList(appPackage));
            } else {
                // If the lock file lists no packages, the key stays removed, unlike other parsers,
                // which keep an earlier list when they find nothing.
                pkgs.get(filename).add(appPackage);
            }
        }
    }

    private void parseRLangPackage(String filename, String fullpath) {
        Path path = Paths.get(fullpath);

        if (!Files.exists(path)) {
            log.error("Failed to stat file: {}", fullpath);
            return;
        }

        String name = null;
        String version = null;
        String repository = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(fullpath))) {
            String line;
            // The whole file is read, so a repeated field takes its last value. "Package:" and
            // "Version:" need a space after the colon, but "Repository:" does not.
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.startsWith("Package: ")) {
                    name = line.substring("Package: ".length()).trim();
                    continue;
                }

                if (line.startsWith("Version: ")) {
                    version = line.substring("Version: ".length()).trim();
                    continue;
                }

                if (line.startsWith("Repository:")) {
                    repository = line.substring("Repository:".length()).trim();
                }
            }
        } catch (IOException e) {
            log.error("Failed to read file: {}", fullpath, e);
            return;
        }

        if (StringUtils.isNotBlank(name)) {
            // Package names are lowercased with the repository as a prefix. For example,
            // Repository "CRAN" and Package "Rcpp" give "cran-rcpp". The version may be null when
            // the file has no Version line.
            String rname = StringUtils.isBlank(repository) ? name : repository + "-" + name;
            AppPackage pkg = new AppPackage(RLANG, rname.toLowerCase(), version, filename);
            pkgs.put(filename, newAppPackageList(pkg));
        }
    }

    private void parseGolangPackage(String filename, String fullpath) {
        Path path = Paths.get(fullpath);

        if (!Files.exists(path)) {
            log.error("Failed to stat file: {}", fullpath);
            return;
        }

        try {
            // With false as the second argument, a null result means no build info, and nothing is
            // stored.
            Golang.RawBuildInfo rawbuildInfo = Golang.readRawBuildInfo(path, false);
            if (rawbuildInfo == null) {
                return;
            }

            GoBuild.BuildInfo bi = GoBuild.parseBuildInfo(rawbuildInfo.getModule());
            if (bi == null) {
                log.error("Failed to parse build info: {}", fullpath);
                return;
            }

            List<AppPackage> packages = new ArrayList<>();
            for (GoBuild.Module m : bi.deps) {
                // A replaced module is reported under its replacement's path and version, not the
                // module it stands in for.
                if (m.replace != null) {
                    m = m.replace;
                }
                AppPackage pkg = new AppPackage(GOLANG, String.format("go:%s", m.path), m.version, filename);
                packages.add(pkg);
            }
            // Stored even when there are no dependencies, so an empty list can replace an earlier
            // entry.
            pkgs.put(filename, packages);
        } catch (Exception e) {
            // Logged only at debug level, because the fallback branch in extractAppPkg sends every
            // unmatched file here.
            log.debug("Not a golang file: {}", fullpath, e);
        }
    }

    private List<AppPackage> newAppPackageList(AppPackage... appPackages) {
        // Returns a mutable ArrayList, so parsePhpComposerJson can keep appending to the list it
        // stored.
        List<AppPackage> appPackageList = new ArrayList<>();
        Collections.addAll(appPackageList, appPackages);
        return appPackageList;
    }
}
