/*
 * Tests how NpmDependencies reads npm lockfile JSON into a tree of NpmDependency nodes, writes
 * that tree back as nested JSON and as CycloneDX XML, and flattens trees that contain loops.
 * Fixtures are written with single quotes, and read() turns them into double quotes before
 * parsing, so the JSON stays readable inside Java strings. The boolean given to the deserializer
 * decides whether dev and optional packages are kept. Each lockfile test therefore reads the same
 * text twice: once without those packages, once with them.
 */
package com.telralix.insight.scan.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NpmDependenciesTest {

  /**
   * A lockfile version 2/3 "packages" map keyed by install path, where the empty key is the
   * project itself. It holds a b nested under a that shadows the hoisted b, a requirement 'gone'
   * with no entry of its own, a dev peer c and an optional peer p, a devOptional o, an alias whose
   * name field differs from its path, a local file: package, and an entry with no version.
   */
  private static final String PACKAGES = "'packages':{"
      + "'':{'name':'app','version':'1.0.0','dependencies':{'a':'^1'}},"
      + "'node_modules/a':{'version':'1.0.0','resolved':'https://r/a.tgz','dependencies':{'b':'^2','gone':'1'}},"
      + "'node_modules/a/node_modules/b':{'version':'2.0.0','peerDependencies':{'c':'*','p':'*'},"
      + "  'peerDependenciesMeta':{'p':{'optional':true}}},"
      + "'node_modules/b':{'version':'1.0.0'},"
      + "'node_modules/c':{'version':'5.0.0','dev':true},"
      + "'node_modules/p':{'version':'6.0.0'},"
      + "'node_modules/o':{'version':'4.0.0','devOptional':true},"
      + "'node_modules/alias':{'name':'real','version':'7.0.0','resolved':'https://r/real.tgz'},"
      + "'node_modules/local':{'name':'declared','version':'0.1.0','resolved':'file:../local'},"
      + "'node_modules/noversion':{'resolved':'https://r/n.tgz'}}";

  /**
   * Every single quote becomes a double quote, so a fixture cannot contain a literal apostrophe in
   * a name or value.
   */
  private static NpmDependencies read(String json, boolean devAndOptional) {
    JsonElement element = JsonParser.parseString(json.replace('\'', '"'));
    return new NpmDependencies.NpmDependenciesDeserializer().deserialize(element, devAndOptional);
  }

  /**
   * Collectors.toMap throws IllegalStateException when two nodes share the same "id@version" key,
   * so every use of this helper also checks that no package appears twice in the set.
   */
  private static Map<String, NpmDependency> byId(Set<NpmDependency> dependencies) {
    return dependencies.stream().collect(Collectors.toMap(d -> d.packageId + "@" + d.version, d -> d));
  }

  @Test
  void lockfileVersion1NestsDependenciesAndFiltersDevAndOptional() {
    // A version 1 lockfile with a nested "dependencies" tree, where the child dependencies of a
    // sit inside a's own entry. The %s slot either stays empty or gets an explicit lockfileVersion
    // field.
    String lock = "{'name':'app','version':'1.0.0',%s'dependencies':{"
        + "'a':{'version':'1.0.0','requires':{'b':'^2.0.0'},'dependencies':{"
        + "  'b':{'version':'2.0.0'},'bdev':{'version':'1.0.0','dev':true}}},"
        + "'d':{'version':'3.0.0','dev':true},"
        + "'o':{'version':'4.0.0','optional':true},"
        + "'empty':{'version':''}}}";
    // Both passes must give lockfileVersion 1, so a lockfile without that field is read the same
    // way as version 1.
    for (String version : new String[] {"", "'lockfileVersion':1,"}) {
      NpmDependencies prod = read(String.format(lock, version), false);
      assertEquals("app", prod.name);
      assertEquals(1, prod.lockfileVersion);
      NpmDependency a = prod.dependencies.iterator().next();
      assertEquals(1, prod.dependencies.size());
      assertEquals(Map.of("b", "^2.0.0"), a.requires);
      assertEquals(Set.of("b@2.0.0"), byId(a.dependencies).keySet());

      NpmDependencies all = read(String.format(lock, version), true);
      // With dev and optional packages kept, d and o come back, but the entry with a blank version
      // is still left out.
      assertEquals(Set.of("a@1.0.0", "d@3.0.0", "o@4.0.0"), byId(all.dependencies).keySet());
      // Only a has children, so a size of 2 (b and bdev) also shows that the set keeps a first, in
      // lockfile order.
      assertEquals(2, all.dependencies.iterator().next().dependencies.size());
    }
  }

  @Test
  void lockfileVersions2And3ReadPackagesByInstallPath() {
    // Versions 2 and 3 share the same packages layout and must give identical trees.
    for (int version : new int[] {2, 3}) {
      NpmDependencies prod = read("{'lockfileVersion':" + version + "," + PACKAGES + "}", false);
      assertEquals(version, prod.lockfileVersion);
      Map<String, NpmDependency> deps = byId(prod.dependencies);
      // the root entry, the dev ones and the one without a version are left out
      assertEquals(Set.of("a@1.0.0", "b@2.0.0", "b@1.0.0", "p@6.0.0", "real@7.0.0", "local@0.1.0"), deps.keySet());
      NpmDependency a = deps.get("a@1.0.0");
      // the nested b wins over the hoisted one, and the same node is shared
      assertEquals(List.of(deps.get("b@2.0.0")), List.copyOf(a.dependencies));
      // a skipped dev package still shows as a peer; the optional peer p does not
      assertEquals(Set.of("c@5.0.0"), byId(deps.get("b@2.0.0").dependencies).keySet());

      // With dev and optional packages kept, the dev peer c and the devOptional o both become
      // top-level entries.
      Map<String, NpmDependency> all = byId(read("{'lockfileVersion':" + version + "," + PACKAGES + "}", true).dependencies);
      assertTrue(all.keySet().containsAll(Set.of("c@5.0.0", "o@4.0.0")));
      // The peer child of b is the very node listed at the top level, not an equal copy.
      assertSame(all.get("c@5.0.0"), all.get("b@2.0.0").dependencies.iterator().next());
    }
  }

  @Test
  void serializerWritesNestedTreeReadBackAsVersion1() {
    // a and b point at each other. The expected JSON shows b with an empty dependency map, so the
    // back edge to a is cut instead of followed forever. No version or lockfileVersion is written,
    // because deps.version is never set.
    NpmDependency a = new NpmDependency("a", "1.0.0");
    NpmDependency b = new NpmDependency("b", "2.0.0");
    a.dependencies.add(b);
    b.dependencies.add(a);
    NpmDependencies deps = new NpmDependencies();
    deps.name = "app";
    deps.dependencies.add(a);

    JsonElement json = new NpmDependencies.NpmDependenciesSerializer().serialize(deps);
    assertEquals("{\"name\":\"app\",\"dependencies\":{\"a\":{\"version\":\"1.0.0\",\"dependencies\":"
        + "{\"b\":{\"version\":\"2.0.0\",\"dependencies\":{}}}}}}", json.toString());

    // The written JSON has no lockfileVersion, so it is read back as a version 1 lockfile, and the
    // missing root version stays null.
    NpmDependencies back = new NpmDependencies.NpmDependenciesDeserializer().deserialize(json, false);
    NpmDependency a2 = back.dependencies.iterator().next();
    assertEquals("b", a2.dependencies.iterator().next().packageId);
    assertNull(back.version);
  }

  @Test
  void cycloneDxXmlRoundTripListsEachPackageOnce() {
    // b is reachable from a and, as a separate but equal object, from c; b also points back to a.
    // This gives the BOM both a duplicate and a loop to handle.
    NpmDependency a = new NpmDependency("a", "1.0.0");
    NpmDependency b = new NpmDependency("@scope/b", "2.0.0");
    NpmDependency c = new NpmDependency("c", "3.0.0");
    a.dependencies.add(b);
    c.dependencies.add(new NpmDependency("@scope/b", "2.0.0"));
    b.dependencies.add(a);
    NpmDependencies deps = new NpmDependencies();
    deps.name = "app";
    deps.version = "9.9.9";
    deps.dependencies.add(a);
    deps.dependencies.add(c);

    String xml = new NpmDependencies.NpmDependenciesCyloneDxBomSerializer().serialize(deps);
    // The XML must name the CycloneDX 1.3 BOM namespace; the full XML is the failure message.
    assertTrue(xml.contains("http://cyclonedx.org/schema/bom/1.3"), xml);

    NpmDependencies back = new NpmDependencies.NpmDependenciesCyloneDxBomDeserializer().deserialize(xml);
    assertEquals("app", back.name);
    assertEquals("9.9.9", back.version);
    // The order is a, then a's child @scope/b, then c. c's own copy of @scope/b is not listed
    // again, and the scoped name survives the round trip intact.
    assertEquals(List.of("a@1.0.0", "@scope/b@2.0.0", "c@3.0.0"),
        back.dependencies.stream().map(d -> d.packageId + "@" + d.version).collect(Collectors.toList()));
    // The BOM read back is flat: every package comes back with no dependency edges.
    assertTrue(back.dependencies.stream().allMatch(d -> d.dependencies.isEmpty()));
  }

  @Test
  void flatteningCutsEachLoopWhereItCloses() {
    // a -> b -> {a, c}, c -> a
    NpmDependency a = new NpmDependency("a", "1");
    NpmDependency b = new NpmDependency("b", "1");
    NpmDependency c = new NpmDependency("c", "1");
    a.dependencies.add(b);
    b.dependencies.add(a);
    b.dependencies.add(c);
    c.dependencies.add(a);

    // Flattening walks the tree from a and changes it in place.
    List<NpmDependency> flat = NpmDependencies.getFlattenedDependencies(Set.of(a));

    // Five entries: a, b and c once each, plus one a for each of the two edges that close a loop
    // (b to a and c to a).
    assertEquals(List.of("a", "b", "c", "a", "a"), flat.stream().map(d -> d.packageId).collect(Collectors.toList()));
    // The edge from a to b does not close a loop, so it still points at the original b.
    assertSame(b, a.dependencies.iterator().next());
    // After flattening, b's children are listed as c then a.
    assertEquals(List.of("c", "a"), b.dependencies.stream().map(d -> d.packageId).collect(Collectors.toList()));
    // c's edge back to a now points at a separate a node with no children, which makes the tree
    // finite.
    NpmDependency cutA = c.dependencies.iterator().next();
    assertNotSame(a, cutA);
    assertTrue(cutA.dependencies.isEmpty());
  }
}
