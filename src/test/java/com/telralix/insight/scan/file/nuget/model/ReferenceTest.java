/*
 * Checks that Reference splits an assembly-style Include string: the name is the text before the
 * first comma, and the version comes from the Version= part.
 */
package com.telralix.insight.scan.file.nuget.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReferenceTest {

    private static String nameAndVersion(String include) {
        Reference reference = new Reference();
        reference.setInclude(include);
        return reference.getName() + "|" + reference.getVersion();
    }

    @Test
    void derivesNameAndVersionFromInclude() {
        assertEquals("Newtonsoft.Json|13.0.0.0",
                nameAndVersion("Newtonsoft.Json, Version=13.0.0.0, Culture=neutral, PublicKeyToken=30ad4fe6b2a6aeed"));
        assertEquals("System.Xml|", nameAndVersion("System.Xml, Culture=neutral"));
        // Without a Version part, or with a null include, the parts come back as empty text, since
        // concatenating null would show null.
        assertEquals("|", nameAndVersion(null));
    }
}
