/*
 * Reads an npm lockfile's JSON into a graph of NpmDependency nodes, writes that graph back out as
 * nested JSON or as a CycloneDX 1.3 XML BOM, and reads such a BOM back in. Lockfile version 1 or
 * lower is read from the nested "dependencies" tree, which gives a pure tree. Higher versions are
 * read from the flat "packages" map, with each package resolved through npm's node_modules lookup.
 * In that case nodes are shared by id and version, so the graph can contain cycles. Callers that
 * walk the graph recursively cut those cycles first with filterCylicDependencies, which rewires
 * nodes in place; getFlattenedDependencies does this itself.
 */
package com.telralix.insight.scan.manifest;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyclonedx.Version;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.generators.xml.BomXmlGenerator;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Metadata;
import org.cyclonedx.parsers.BomParserFactory;
import org.cyclonedx.parsers.Parser;

/**
 * Holds the root project's name and version, its lockfile version and its dependency set, with
 * nested static classes converting to and from JSON and CycloneDX.
 */
public final class NpmDependencies {
  private static final String NAME_FIELD = "name";
  private static final String VERSION_FIELD = "version";
  private static final String RESOLVED_FIELD = "resolved";
  private static final String DEPENDENCIES_FIELD = "dependencies";
  private static final String DEV_FIELD = "dev";
  private static final String OPTIONAL_FIELD = "optional";
  private static final String DEV_OPTIONAL_FIELD = "devOptional";
  private static final String REQUIRES_FIELD = "requires";
  private static final String PACKAGES_FIELD = "packages";
  private static final String LOCKFILE_VERSION_FIELD = "lockfileVersion";
  private static final String PEER_DEPENDENCIES_FIELD = "peerDependencies";
  private static final String PEER_DEPENDENCIES_META_FIELD = "peerDependenciesMeta";

  public String name;
  public String version;
  /**
   * Insertion order is kept; after reading a version 2+ lockfile this holds every kept package
   * entry, not only the direct dependencies.
   */
  public Set<NpmDependency> dependencies = new LinkedHashSet<>();
  /**
   * The JSON reader sets this to 1 when the field is absent; the BOM reader leaves it null.
   */
  public Integer lockfileVersion;

  /**
   * Mutates the root's dependency graph in place.
   */
  public static void filterCylicDependencies(NpmDependencies npmDependencies) {
    filterCylicDependencies(npmDependencies.dependencies);
  }

  /**
   * Each top-level entry starts with an empty path set, but fullyProcessedTrees is shared, so a
   * subtree finished under one root is not walked again under another.
   */
  public static void filterCylicDependencies(Set<NpmDependency> npmDependencies) {
    Set<NpmDependency> fullyProcessedTrees = new HashSet<>();
    for (NpmDependency npmDependency : npmDependencies) {
      removeCyclicDependencies(new HashSet<>(), npmDependency, fullyProcessedTrees);
    }
  }

  /**
   * Depth-first walk that returns true when npmDependency is already on the current path, i.e. the
   * edge leading here closes a loop; the caller then replaces that child with a fresh node built
   * from only its id and version. Example a -> b -> a: a and b join the path, the second visit to
   * a returns true, so b's child a becomes the copy, and b and then a finish and return false.
   */
  public static boolean removeCyclicDependencies(
      Set<NpmDependency> processed,
      NpmDependency npmDependency,
      Set<NpmDependency> fullyProcessedTrees
  ) {
    if (fullyProcessedTrees.contains(npmDependency)) {
      //this tree is already processed and therefore is not part of a circular dependencies loop
      return false;
    }

    if (!processed.add(npmDependency)) {
      //this dependency is already part of the current subtree -
      //therefore we detected and circular dependency
      return true;
    }

    // Iterates over a copy because the loop body removes from and adds to
    // npmDependency.dependencies, and changing the live set mid-iteration would throw
    // ConcurrentModificationException.
    LinkedHashSet<NpmDependency> children = new LinkedHashSet<>(npmDependency.dependencies);
    for (NpmDependency child : children) {
      if (removeCyclicDependencies(processed, child, fullyProcessedTrees)) {
        NpmDependency childCopy = new NpmDependency(child.packageId, child.version);
        // The copy is appended, so it moves to the end of this node's child order.
        npmDependency.dependencies.remove(child);
        npmDependency.dependencies.add(childCopy);
      } else {
        // Backtracks so a package reached again through a sibling branch is not mistaken for a
        // loop; only nodes on the current path count. A looping child is an ancestor that stays.
        processed.remove(child);
      }
    }

    // Marked only after all children are handled, so a later visit through another parent returns
    // false at once instead of walking a shared subtree again.
    fullyProcessedTrees.add(npmDependency);
    return false;
  }


  /**
   * Cuts cycles in place before flattening, because the recursive flattening would not end on a
   * looping graph. The result is a list, so a package reached through several parents appears once
   * per path.
   */
  public static List<NpmDependency> getFlattenedDependencies(Set<NpmDependency> dependencies) {
    filterCylicDependencies(dependencies);

    return getFlattenedDependenciesWithoutCylic(dependencies);
  }

  public static List<NpmDependency> getFlattenedDependenciesWithoutCylic(Set<NpmDependency> dependencies) {
    // Each level's entries come first, then each entry's flattened children in order; roots {a, b}
    // with a -> {c} give [a, b, c].
    List<NpmDependency> result = new ArrayList<>(dependencies);

    for (NpmDependency dependency : dependencies) {
      if (!dependency.dependencies.isEmpty()) {
        // Calls back into getFlattenedDependencies, so each child set runs through the cycle
        // filter again before it is flattened.
        result.addAll(getFlattenedDependencies(dependency.dependencies));
      }
    }

    return result;
  }

  public static class NpmDependenciesDeserializer {
    /**
     * The input must be a JSON object, or getAsJsonObject throws. When the chosen section is
     * missing, dependencies keeps the empty set from the field initializer.
     */
    public NpmDependencies deserialize(JsonElement json, boolean scanDevAndOptDependencies) {

      NpmDependencies npmDependencies = new NpmDependencies();
      JsonElement nameElement = json.getAsJsonObject().get(NAME_FIELD);
      if (nameElement != null) {
        npmDependencies.name = nameElement.getAsString();
      }
      JsonElement versionElement = json.getAsJsonObject().get(VERSION_FIELD);
      if (versionElement != null) {
        npmDependencies.version = versionElement.getAsString();
      }

      JsonElement lockfileVersionElement = json.getAsJsonObject().get(LOCKFILE_VERSION_FIELD);
      // A missing field counts as 1, taking the nested branch; "lockfileVersion": 3 takes the
      // packages branch.
      npmDependencies.lockfileVersion = lockfileVersionElement == null ? 1 : lockfileVersionElement.getAsInt();

      if (npmDependencies.lockfileVersion <= 1) {
        JsonElement dependenciesElement = json.getAsJsonObject().get(DEPENDENCIES_FIELD);
        if (dependenciesElement != null) {
          npmDependencies.dependencies = deserializeDependencies(dependenciesElement, scanDevAndOptDependencies);
        }
      } else {
        JsonElement packagesElement = json.getAsJsonObject().get(PACKAGES_FIELD);
        if (packagesElement != null) {
          npmDependencies.dependencies = deserializePackages(packagesElement, scanDevAndOptDependencies);
        }
      }

      return npmDependencies;
    }


    /**
     * Each value must be a JSON string; pairs are copied into a new map that the caller merges
     * into the node.
     */
    private Map<String, String> deserializeRequires(JsonElement requiresElement) {
      Map<String, String> requires = new HashMap<>();
      JsonObject requiresObject = requiresElement.getAsJsonObject();
      for (Map.Entry<String, JsonElement> require : requiresObject.entrySet()) {
        requires.put(require.getKey(), require.getValue().getAsString());
      }
      return requires;
    }

    /**
     * True if any of dev, devOptional or optional is true; an absent flag counts as false.
     */
    private boolean isOptionalOrDevDependency(JsonObject packageObject) {
      if (packageObject.get(DEV_FIELD) != null && packageObject.get(DEV_FIELD).getAsBoolean()) {
        return true;
      }
      if (packageObject.get(DEV_OPTIONAL_FIELD) != null && packageObject.get(DEV_OPTIONAL_FIELD).getAsBoolean()) {
        return true;
      }
      return packageObject.get(OPTIONAL_FIELD) != null && packageObject.get(OPTIONAL_FIELD).getAsBoolean();
    }

    /**
     * Reads the version 2+ "packages" map, keyed by install path. Nodes are kept in
     * allNpmDependencies under "id@version", so the same package at several paths, and every
     * reference to it from a dependency list, resolve to one shared node. This sharing is what can
     * make the graph cyclic.
     */
    private Set<NpmDependency> deserializePackages(
        JsonElement packagesElement,
        boolean scanDevAndOptDependencies) {

      Map<String, NpmDependency> allNpmDependencies = new LinkedHashMap<>();
      Set<NpmDependency> npmDependencies = new LinkedHashSet<>();

      JsonObject packagesObject = packagesElement.getAsJsonObject();

      for (String packagePath : packagesObject.keySet()) {
        // The empty key is the root project's own entry, whose name and version were already read
        // from the top level.
        if (packagePath == null || packagePath.isEmpty()) {
          continue;
        }

        JsonObject packageObject = packagesObject.get(packagePath).getAsJsonObject();
        if (!scanDevAndOptDependencies && isOptionalOrDevDependency(packageObject)) {
          continue;
        }

        JsonElement versionElement = packageObject.get(VERSION_FIELD);
        String version = versionElement == null || versionElement instanceof JsonNull ? null : versionElement.getAsString();
        if (version == null || version.isEmpty()) {
          continue;
        }

        // Example: path "node_modules/a/node_modules/@s/b" gives fallback id "@s/b"; the entry's
        // own name replaces it only for registry installs.
        String packageId = resolvePackageId(packageObject, extractPackageIdFromPath(packagePath));
        // A node first created as someone's child is reused here and gets its own children filled
        // in.
        NpmDependency npmDependency = allNpmDependencies.computeIfAbsent(
            packageId + "@" + version,
            key -> new NpmDependency(packageId, version));

        // Child lookups do not check dev or optional flags, so a package skipped above can still
        // be linked in as another package's child.
        JsonElement childrenDependenciesElement = packageObject.get(DEPENDENCIES_FIELD);
        if (childrenDependenciesElement != null) {
          npmDependency.dependencies.addAll(
              deserializePackagesDependencies(packagePath, packagesObject, childrenDependenciesElement, allNpmDependencies)
          );
        }

        // Peer dependencies become ordinary child edges; when peerDependenciesMeta exists, peers
        // marked optional are dropped first.
        JsonElement childrenPeerDependenciesElement = packageObject.get(PEER_DEPENDENCIES_FIELD);
        if (childrenPeerDependenciesElement != null) {
          JsonElement childrenPeerDependenciesMetaElement = packageObject.get(PEER_DEPENDENCIES_META_FIELD);
          if (childrenPeerDependenciesMetaElement != null) {
            childrenPeerDependenciesElement = filterOutOptionalPeerDependencies(
                childrenPeerDependenciesElement, childrenPeerDependenciesMetaElement);
          }

          npmDependency.dependencies.addAll(
              deserializePackagesDependencies(packagePath, packagesObject, childrenPeerDependenciesElement, allNpmDependencies)
          );
        }

        npmDependencies.add(npmDependency);
      }

      return npmDependencies;
    }

    /**
     * Returns a new object holding only the peers not marked optional. A meta entry that is not an
     * object, or has no primitive optional value, counts as required. Example: peers {react, vue}
     * with meta {vue: {optional: true}} gives {react}.
     */
    private JsonElement filterOutOptionalPeerDependencies(JsonElement childrenPeerDependenciesElement,
                                                          JsonElement childrenPeerDependenciesMetaElement) {
      Set<String> optionalChildrenPeerDependenciesElements = childrenPeerDependenciesMetaElement
          .getAsJsonObject()
          .entrySet()
          .stream()
          .filter(e -> {
            JsonElement value = e.getValue();
            if (value == null || !value.isJsonObject()) {
              return false;
            }
            JsonElement optional = value.getAsJsonObject().get(OPTIONAL_FIELD);
            if (optional == null || !optional.isJsonPrimitive()) {
              return false;
            }
            return optional.getAsBoolean();
          })
          .map(Map.Entry::getKey)
          .collect(Collectors.toSet());

      JsonObject filteredChildrenPeerDependenciesElement = new JsonObject();
      childrenPeerDependenciesElement.getAsJsonObject().entrySet().stream()
          .filter(e -> !optionalChildrenPeerDependenciesElements.contains(e.getKey()))
          .forEach(e -> filteredChildrenPeerDependenciesElement.add(e.getKey(), e.getValue()));
      return filteredChildrenPeerDependenciesElement;
    }

    /**
     * Only the keys of the dependencies object are used; each version comes from the package entry
     * the key resolves to, and keys that resolve to nothing or to a null version are skipped.
     */
    private Collection<NpmDependency> deserializePackagesDependencies(
        String packagePath,
        JsonObject packagesObject,
        JsonElement packageDependenciesElement,
        Map<String, NpmDependency> allNpmDependencies) {
      Set<NpmDependency> npmDependencies = new LinkedHashSet<>();

      JsonObject packagesDependenciesObject = packageDependenciesElement.getAsJsonObject();
      for (String dependencyKey : packagesDependenciesObject.keySet()) {
        JsonObject resolvedPackageObject = resolveDependencyPackageObject(packagePath, packagesObject, dependencyKey);
        if (resolvedPackageObject == null) {
          continue;
        }
        JsonElement versionElement = resolvedPackageObject.get(VERSION_FIELD);
        if (versionElement == null || versionElement.isJsonNull()) {
          continue;
        }

        String version = versionElement.getAsString();
        // The dependency key is the fallback id, matching how deserializePackages derives ids from
        // paths.
        String packageId = resolvePackageId(resolvedPackageObject, dependencyKey);
        // Uses the same "id@version" key as deserializePackages, so both methods hand out the same
        // node.
        NpmDependency npmDependency = allNpmDependencies.computeIfAbsent(
            packageId + "@" + version,
            key -> new NpmDependency(packageId, version)
        );

        npmDependencies.add(npmDependency);
      }
      return npmDependencies;
    }

    /**
     * Returns null when no candidate path holds an object with a version.
     */
    private JsonObject resolveDependencyPackageObject(String packagePath, JsonObject packagesObject, String dependencyKey) {
      // Walks up the node_modules chain the way npm resolves packages, nearest folder first. For
      // packagePath "node_modules/a/node_modules/b" and key "c" the split is ["", "/a/", "/b"],
      // giving the candidates "node_modules/a/node_modules/b/node_modules/c", then
      // "node_modules/a/node_modules/c", then "node_modules/c". The last candidate (i = 0) is the
      // root folder, which is how a workspace member such as "packages/x" reaches hoisted packages.
      List<String> packagePathSplit = Arrays.asList(packagePath.split("node_modules"));
      for (int i = packagePathSplit.size(); i >= 0; i--) {
        String dependencyPackagePath = String.join("node_modules", packagePathSplit.subList(0, i));
        // A slash is added only if the joined prefix lacks one. For i = 0 the prefix is "", giving
        // "/node_modules/c", and the next line strips the leading slash to "node_modules/c".
        dependencyPackagePath += (dependencyPackagePath.endsWith("/") ? "" : "/") + "node_modules/" + dependencyKey;
        dependencyPackagePath = dependencyPackagePath.substring(dependencyPackagePath.startsWith("/") ? 1 : 0);

        JsonElement dependencyPackageObject = packagesObject.get(dependencyPackagePath);
        // Entries that are missing, not objects, or lack a version do not count, and the search
        // moves one folder up.
        if (
            dependencyPackageObject == null
                || !dependencyPackageObject.isJsonObject()
                || dependencyPackageObject.getAsJsonObject().get(VERSION_FIELD) == null
        ) {
          continue;
        }
        return dependencyPackageObject.getAsJsonObject();
      }
      return null;
    }


    /**
     * Returns the text after the last "node_modules/", or the whole path when it has none, so
     * "packages/x" stays "packages/x".
     */
    private String extractPackageIdFromPath(String packagePath) {
      String nodeModulesWithForwardSlash = "node_modules/";
      int index = packagePath.lastIndexOf(nodeModulesWithForwardSlash);
      if (index == -1) {
        return packagePath;
      } else {
        return packagePath.substring(index + nodeModulesWithForwardSlash.length());
      }
    }

    /**
     * The name field is used only for registry installs; other packages keep the id taken from
     * their path or dependency key.
     */
    private String resolvePackageId(JsonObject packageObject, String fallbackId) {
      JsonElement nameElement = packageObject.get(NAME_FIELD);
      if (nameElement == null || nameElement.isJsonNull()) {
        return fallbackId;
      }
      return isRegistryInstalled(packageObject) ? nameElement.getAsString() : fallbackId;
    }

    /**
     * Counts as registry-installed when resolved is present, non-empty and does not start with
     * "file:".
     */
    private boolean isRegistryInstalled(JsonObject packageObject) {
      JsonElement resolvedElement = packageObject.get(RESOLVED_FIELD);
      if (resolvedElement == null || resolvedElement.isJsonNull()) {
        return false;
      }
      String resolved = resolvedElement.getAsString();
      return !resolved.isEmpty() && !resolved.startsWith("file:");
    }

    /**
     * Reads the version 1 nested format, where keys are package names and nested dependencies are
     * parsed recursively with the same dev and optional filter. Each occurrence gets a new node,
     * so the same package at two nesting levels yields two objects and no cycles arise.
     */
    private Set<NpmDependency> deserializeDependencies(JsonElement dependenciesElement, boolean scanDevAndOptDependencies) {
      Set<NpmDependency> npmDependencies = new LinkedHashSet<>();
      JsonObject dependenciesObject = dependenciesElement.getAsJsonObject();

      for (String packageId : dependenciesObject.keySet()) {
        if (packageId == null || packageId.isEmpty()) {
          continue;
        }

        JsonObject packageObject = dependenciesObject.get(packageId).getAsJsonObject();
        if (!scanDevAndOptDependencies && isOptionalOrDevDependency(packageObject)) {
          continue;
        }

        JsonElement versionElement = packageObject.get(VERSION_FIELD);
        String version = versionElement == null || versionElement instanceof JsonNull ? null : versionElement.getAsString();
        if (version == null || version.isEmpty()) {
          continue;
        }

        NpmDependency npmDependency = new NpmDependency(packageId, version);

        JsonElement requiresElement = packageObject.get(REQUIRES_FIELD);
        if (requiresElement != null) {
          // Requires are stored on the node but not turned into edges.
          npmDependency.requires.putAll(deserializeRequires(requiresElement));
        }

        JsonElement childrenDependenciesElement = packageObject.get(DEPENDENCIES_FIELD);
        if (childrenDependenciesElement != null) {
          npmDependency.dependencies.addAll(
              deserializeDependencies(childrenDependenciesElement, scanDevAndOptDependencies)
          );
        }

        npmDependencies.add(npmDependency);
      }

      return npmDependencies;

    }
  }

  /**
   * Writes a nested shape with name, version and a dependencies object keyed by packageId;
   * lockfileVersion is not written, and the dependencies field is omitted when the set is empty.
   */
  public static class NpmDependenciesSerializer {
    public JsonElement serialize(NpmDependencies src) {
      JsonObject result = new JsonObject();
      if (src != null) {
        addElementIfNotNull(result, src.name, NAME_FIELD);
        addElementIfNotNull(result, src.version, VERSION_FIELD);
        if (!src.dependencies.isEmpty()) {
          JsonObject packages = new JsonObject();
          for (NpmDependency npmDependency : src.dependencies) {
            addPackage(new HashSet<>(), packages, npmDependency);
          }
          result.add(DEPENDENCIES_FIELD, packages);
        }
      }
      return result;
    }

    private void addElementIfNotNull(JsonObject result, String value, String fieldName) {
      if (value != null) {
        result.add(fieldName, new JsonPrimitive(value));
      }
    }

    /**
     * processed holds the ancestors on the current path, and each child gets its own copy of it,
     * so siblings do not block each other. For a -> b -> a, a and b are written and b gets an
     * empty dependencies object in place of the second a.
     */
    private void addPackage(Set<NpmDependency> processed, JsonObject packages, NpmDependency npmDependency) {
      if (!processed.add(npmDependency)) {
        //dependency is part of circular dependencies loop
        return;
      }

      JsonObject packageObject = new JsonObject();
      packageObject.addProperty(VERSION_FIELD, npmDependency.version);

      if (!npmDependency.dependencies.isEmpty()) {
        JsonObject childrenPackages = new JsonObject();
        for (NpmDependency childNpmDependency : npmDependency.dependencies) {
          addPackage(new HashSet<>(processed), childrenPackages, childNpmDependency);
        }
        packageObject.add(DEPENDENCIES_FIELD, childrenPackages);
      }
      // JsonObject.add replaces an existing member, so a later entry with the same packageId
      // overwrites an earlier one in this object.
      packages.add(npmDependency.packageId, packageObject);
    }
  }

  /**
   * Writes a CycloneDX 1.3 XML BOM with the root as the application in metadata and each reachable
   * package as a library component. Components are de-duplicated by npm package URL, and no
   * dependency graph is written. Any failure is rethrown as a RuntimeException.
   */
  public static class NpmDependenciesCyloneDxBomSerializer {
    public String serialize(NpmDependencies npmDependencies) {
      try {
        Bom bom = new Bom();

        Component rootComponent = new Component();
        rootComponent.setType(Component.Type.APPLICATION);
        rootComponent.setName(npmDependencies.name);
        rootComponent.setVersion(npmDependencies.version);

        Metadata metadata = new Metadata();
        metadata.setTimestamp(null);
        metadata.setComponent(rootComponent);

        bom.setMetadata(metadata);

        // LinkedHashMap keeps components in first-seen, depth-first order.
        Map<String, Component> componentByPurl = new LinkedHashMap<>();
        for (NpmDependency npmDependency : npmDependencies.dependencies) {
          populateComponentByPurl(componentByPurl, npmDependency);
        }
        componentByPurl.values().forEach(bom::addComponent);

        BomXmlGenerator xmlGenerator = BomGeneratorFactory.createXml(Version.VERSION_13, bom);
        xmlGenerator.generate();
        return xmlGenerator.toXmlString();
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }

    /**
     * Pre-order walk. The containsKey check de-duplicates and also ends recursion on cycles, since
     * a node seen before returns before visiting its children. A node whose package URL cannot be
     * built is skipped along with the children reached only through it.
     */
    private void populateComponentByPurl(
        Map<String, Component> componentByPurl,
        NpmDependency npmDependency
    ) {
      String purl = toPurl(npmDependency);
      if (purl == null || componentByPurl.containsKey(purl)) {
        return;
      }

      Component component = new Component();
      component.setType(Component.Type.LIBRARY);
      component.setName(npmDependency.packageId);
      component.setVersion(npmDependency.version);
      componentByPurl.put(purl, component);

      for (NpmDependency child : npmDependency.dependencies) {
        populateComponentByPurl(componentByPurl, child);
      }
    }

    private String toPurl(NpmDependency npmDependency) {
      try {
        return PackageURLBuilder.aPackageURL()
            .withType("npm")
            .withName(npmDependency.packageId)
            .withVersion(npmDependency.version)
            .build()
            .canonicalize();
      } catch (MalformedPackageURLException e) {
        return null;
      }
    }
  }

  /**
   * Reads a BOM back into a flat result: the metadata component gives name and version, and each
   * component becomes a top-level node with no children. lockfileVersion stays null, and a BOM
   * without metadata fails inside the try and is rethrown as a RuntimeException.
   */
  public static class NpmDependenciesCyloneDxBomDeserializer {
    public NpmDependencies deserialize(String xml) {
      try {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        // The factory picks a parser by inspecting the bytes.
        Parser parser = BomParserFactory.createParser(bytes);
        Bom bom = parser.parse(bytes);

        Component rootComponent = bom.getMetadata().getComponent();

        NpmDependencies npmDependencies = new NpmDependencies();
        npmDependencies.name = rootComponent.getName();
        npmDependencies.version = rootComponent.getVersion();

        // A BOM with no components leaves the dependency set empty.
        if (bom.getComponents() != null) {
          for (Component component : bom.getComponents()) {
            npmDependencies.dependencies.add(new NpmDependency(component.getName(), component.getVersion()));
          }
        }
        return npmDependencies;
      } catch (Exception e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    }
  }
}
