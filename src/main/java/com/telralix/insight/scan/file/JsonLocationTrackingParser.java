/*
 * Implements the CycloneDX Parser with the location-tracking ObjectMapper owned by JsonValidator.
 * The parse overloads bind input straight to a Bom and wrap failures in ParseException. The
 * validate overloads turn every input into a String (UTF-8 for bytes, files and streams), read
 * that into a JsonNode with the tracking mapper and check it against the CycloneDX JSON schema of
 * the requested version, defaulting to VERSION_LATEST. isValid is true exactly when validate
 * returns no errors.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.cyclonedx.CycloneDxSchema;
import org.cyclonedx.Version;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.Bom;
import org.cyclonedx.parsers.Parser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * CycloneDX JSON parser whose validation errors carry the line and column of the offending node.
 */
public class JsonLocationTrackingParser extends CycloneDxSchema implements Parser {

    /**
     * Field initializers run in textual order, so the validator must be created before the next
     * line reads its mapper; swapping the two would throw a NullPointerException.
     */
    private final JsonValidator jsonValidator = new JsonValidator();
    /**
     * Parsing and validation share this mapper, so trees read in validate carry locations that
     * JsonValidator can look up.
     */
    private final ObjectMapper objectMapper = jsonValidator.getObjectMapper();

    @Override
    public Bom parse(File file) throws ParseException {
        try {
            return objectMapper.readValue(file, Bom.class);
        } catch (IOException e) {
            throw new ParseException("Unable to parse BOM from File", e);
        }
    }

    @Override
    public Bom parse(byte[] bomBytes) throws ParseException {
        try {
            return objectMapper.readValue(bomBytes, Bom.class);
        } catch (RuntimeException | IOException e) {
            throw new ParseException("Unable to parse BOM from byte array", e);
        }
    }

    @Override
    public Bom parse(InputStream inputStream) throws ParseException {
        try {
            return objectMapper.readValue(inputStream, Bom.class);
        } catch (IOException e) {
            throw new ParseException("Unable to parse BOM from InputStream", e);
        }
    }

    @Override
    public Bom parse(Reader reader) throws ParseException {
        try {
            return objectMapper.readValue(reader, Bom.class);
        } catch (IOException e) {
            throw new ParseException("Unable to parse BOM from Reader", e);
        }
    }

    @Override
    public List<ParseException> validate(File file) throws IOException {
        return validate(file, CycloneDxSchema.VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(File file, Version schemaVersion) throws IOException {
        // The whole file is read into memory as UTF-8 before any checking.
        return validate(FileUtils.readFileToString(file, StandardCharsets.UTF_8), schemaVersion);
    }

    @Override
    public List<ParseException> validate(byte[] bomBytes) throws IOException {
        return validate(bomBytes, CycloneDxSchema.VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(byte[] bomBytes, Version schemaVersion) throws IOException {
        return validate(new String(bomBytes, StandardCharsets.UTF_8), schemaVersion);
    }

    @Override
    public List<ParseException> validate(Reader reader) throws IOException {
        return validate(reader, CycloneDxSchema.VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(Reader reader, Version schemaVersion) throws IOException {
        // The reader's own decoding applies, since no charset is involved here.
        return validate(IOUtils.toString(reader), schemaVersion);
    }

    @Override
    public List<ParseException> validate(InputStream inputStream) throws IOException {
        return validate(inputStream, CycloneDxSchema.VERSION_LATEST);
    }

    @Override
    public List<ParseException> validate(InputStream inputStream, Version schemaVersion) throws IOException {
        return validate(IOUtils.toString(inputStream, StandardCharsets.UTF_8), schemaVersion);
    }

    public List<ParseException> validate(String bomString, Version schemaVersion) throws IOException {
        // Malformed JSON makes readTree throw an IOException instead of returning a list of
        // errors.
        return validate(objectMapper.readTree(bomString), schemaVersion);
    }

    public List<ParseException> validate(JsonNode bomJson, Version schemaVersion) throws IOException {
        // getJsonSchema receives a new plain ObjectMapper on every call. Each validation error
        // keeps its message and becomes the cause, so its line and column remain reachable.
        return jsonValidator.validate(bomJson, getJsonSchema(schemaVersion, new ObjectMapper())).stream()
                .map(e -> new ParseException(e.getMessage(), e))
                .collect(Collectors.toList());
    }

    @Override
    public boolean isValid(File file) throws IOException {
        // Malformed input raises an IOException from validate rather than returning false.
        return validate(file).isEmpty();
    }

    @Override
    public boolean isValid(File file, Version schemaVersion) throws IOException {
        return validate(file, schemaVersion).isEmpty();
    }

    @Override
    public boolean isValid(byte[] bomBytes) throws IOException {
        return validate(bomBytes).isEmpty();
    }

    @Override
    public boolean isValid(byte[] bomBytes, Version schemaVersion) throws IOException {
        return validate(bomBytes, schemaVersion).isEmpty();
    }

    @Override
    public boolean isValid(Reader reader) throws IOException {
        return validate(reader).isEmpty();
    }

    @Override
    public boolean isValid(Reader reader, Version schemaVersion) throws IOException {
        return validate(reader, schemaVersion).isEmpty();
    }

    @Override
    public boolean isValid(InputStream inputStream) throws IOException {
        return validate(inputStream).isEmpty();
    }

    @Override
    public boolean isValid(InputStream inputStream, Version schemaVersion) throws IOException {
        return validate(inputStream, schemaVersion).isEmpty();
    }
}
