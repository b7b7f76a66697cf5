/*
 * Checks JsonLocationTrackingParser on CycloneDX JSON. parse turns bytes into a Bom, while isValid
 * and validate check the bytes against a schema version. validate returns one ParseException per
 * problem; its ValidationException cause carries a JSON pointer plus the line and column of the
 * offending value.
 */
package com.telralix.insight.scan.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.cyclonedx.Version;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.Bom;
import org.junit.jupiter.api.Test;

class JsonLocationTrackingParserTest {

    /**
     * Joins the lines with newlines, so line numbers in errors match the argument positions,
     * counting from 1.
     */
    private static byte[] bom(String... lines) {
        return String.join("\n", lines).replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void parsesAValidBom() throws Exception {
        JsonLocationTrackingParser parser = new JsonLocationTrackingParser();
        byte[] json = bom("{'bomFormat': 'CycloneDX', 'specVersion': '1.4', 'version': 1,",
                " 'components': [{'type': 'library', 'name': 'a', 'version': '1.0',",
                "   'purl': 'pkg:npm/a@1.0'}]}");

        Bom bom = parser.parse(json);

        assertEquals("pkg:npm/a@1.0", bom.getComponents().get(0).getPurl());
        assertTrue(parser.isValid(json, Version.VERSION_14));
        // A components value of the wrong type makes parse fail with a ParseException.
        assertThrows(ParseException.class, () -> parser.parse(bom("{'components': 5}")));
    }

    @Test
    void reportsEachErrorWithLineAndColumn() throws IOException {
        JsonLocationTrackingParser parser = new JsonLocationTrackingParser();
        byte[] json = bom("{",
                "  'bomFormat': 'CycloneDX',",
                "  'specVersion': '1.4',",
                "  'version': 'one',",
                "  'components': [",
                "    {'type': 'library', 'name': 'a'},",
                "    {'type': 'nonsense', 'name': 'b'}",
                "  ]",
                "}");

        List<ParseException> errors = parser.validate(json, Version.VERSION_14);

        // Sorted so the assertion does not depend on the order in which errors are reported.
        List<String> where = errors.stream()
                .map(e -> ((ValidationException) e.getCause()))
                .map(v -> v.getPath() + " " + v.getLine() + ":" + v.getColumn())
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("/components/1/type 7:14", "/version 4:14"), where, errors.toString());
        assertTrue(errors.stream().allMatch(e -> e.getMessage().startsWith("[line ")), errors.toString());
        // JSON that ends early fails with an IOException instead of an error list.
        assertThrows(IOException.class, () -> parser.validate(bom("{'version': "), Version.VERSION_14));
    }

    @Test
    void reportsAWrongTrueAtItsOwnPlace() throws IOException {
        byte[] json = bom("{",
                "  'bomFormat': 'CycloneDX', 'specVersion': '1.4', 'version': true,",
                "  'components': [{'type': 'library', 'name': 'a', 'modified': true}]",
                "}");

        List<ParseException> errors = new JsonLocationTrackingParser().validate(json, Version.VERSION_14);

        assertEquals(1, errors.size(), errors.toString());
        ValidationException error = (ValidationException) errors.get(0).getCause();
        assertEquals("/version 2:62", error.getPath() + " " + error.getLine() + ":" + error.getColumn());
    }
}
