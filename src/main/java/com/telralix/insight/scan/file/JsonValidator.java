package com.telralix.insight.scan.file;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.Schema;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Validates JSON against a schema, reporting the line and column of each error where known.
 */
public class JsonValidator {

    /**
     * Its node factory records where each node was parsed. The mapper is exposed so callers build
     * nodes whose errors can be located.
     */
    private final ObjectMapper objectMapper;

    public JsonValidator() {
        this.objectMapper = createJsonLocationTrackingObjectMapper();
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Creates a {@link ObjectMapper} which allows retrieving a {@link JsonLocation} for {@link JsonNode}s.
     *
     * @return a {@link ObjectMapper}
     */
    private static ObjectMapper createJsonLocationTrackingObjectMapper() {
        final AccessibleJsonParserJsonFactory accessibleJsonParserJsonFactory =
                new AccessibleJsonParserJsonFactory();
        final ObjectMapper objectMapper = new ObjectMapper(accessibleJsonParserJsonFactory);
        // The node factory is given the JSON factory so it can reach the parser that is creating
        // each node.
        final JsonLocationTrackingJsonNodeFactory jsonLocationTrackingJsonNodeFactory =
                new JsonLocationTrackingJsonNodeFactory(
                        objectMapper.getDeserializationConfig().getNodeFactory(),
                        accessibleJsonParserJsonFactory);

        // Without replacing the deserialization config, readTree would build nodes with the
        // default factory and no locations would be recorded.
        objectMapper.setConfig(objectMapper.getDeserializationConfig().with(jsonLocationTrackingJsonNodeFactory));

        return objectMapper;
    }

    public List<ValidationException> validate(final InputStream inputStream, final Schema schema)
            throws IOException {
        return validate(objectMapper.readTree(inputStream), schema);
    }

    /**
     * Validates an instance of a {@link JsonNode} with a given {@link Schema}.
     *
     * @param jsonNode The {@link JsonNode} to validate
     * @param schema   The {@link Schema} to use for validation
     * @return A {@link List} of {@link ValidationException}s
     */
    public List<ValidationException> validate(final JsonNode jsonNode, final Schema schema) {

        // An empty list means the node is valid.
        final List<com.networknt.schema.Error> errors = schema.validate(jsonNode);
        final List<ValidationException> validationExceptions = new ArrayList<>();

        for (com.networknt.schema.Error error : errors) {
            validationExceptions.add(getValidationException(error));
        }

        return validationExceptions;
    }

    private ValidationException getValidationException(final com.networknt.schema.Error error) {

        Integer line = null;
        Integer column = null;

        final JsonNode instanceNode = error.getInstanceNode();
        // The cast relies on the tracking factory installed in the constructor. Nodes not parsed
        // by this mapper have no recorded location, leaving line and column null.
        final JsonLocation jsonLocation =
                instanceNode != null
                        ? ((JsonLocationTrackingJsonNodeFactory) objectMapper.getNodeFactory())
                        .getJsonLocation(instanceNode)
                        : null;
        if (jsonLocation != null) {
            line = jsonLocation.getLineNr();
            column = jsonLocation.getColumnNr();
        }

        // The path may be null; a missing message falls back to a fixed text.
        final String path = Objects.toString(error.getInstanceLocation(), null);
        final String message = Objects.toString(error.getMessage(), "Unknown validation error");
        return new ValidationException(line, column, path, message, null);
    }
}
