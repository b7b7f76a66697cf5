/*
 * Builds Jackson tree nodes and remembers, in an identity map, where in the input each one began.
 * Jackson's tree reader calls the factory methods while the parser is on a token; track then asks
 * the companion AccessibleJsonParserJsonFactory for that parser and stores its current token
 * location against the new node. Node kinds that the delegate would share are built fresh here, so
 * that one node never stands for two places. Number kinds the delegate builds are tracked as they
 * come back.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.databind.node.ValueNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A {@link JsonNodeFactory} that records, for each node it creates, where the token it was made
 * from starts in the input of the parser being read. Nodes are told apart by identity, since equal
 * values may sit at different places, so even true, false and null get a node of their own.
 */
public class JsonLocationTrackingJsonNodeFactory extends JsonNodeFactory {

    /**
     * Builds the long, BigInteger, float, double and BigDecimal nodes; this factory only adds
     * tracking to them.
     */
    private final JsonNodeFactory delegate;
    /**
     * Source of the parser currently reading, which decides whether a node gets a location at all.
     */
    private final AccessibleJsonParserJsonFactory jsonFactory;
    /**
     * Keyed by identity, so two equal nodes from different places keep separate locations. Being
     * transient, it is left out when the factory is serialised.
     */
    private final transient Map<JsonNode, JsonLocation> locations = new IdentityHashMap<>();

    public JsonLocationTrackingJsonNodeFactory(JsonNodeFactory delegate, AccessibleJsonParserJsonFactory jsonFactory) {
        this.delegate = delegate;
        this.jsonFactory = jsonFactory;
    }

    /**
     * @return where the node started, or null for a node this factory did not make while parsing
     */
    public JsonLocation getJsonLocation(JsonNode jsonNode) {
        return locations.get(jsonNode);
    }

    /**
     * Stores the location of the parser's current token at the moment the node is made. When no
     * parser is active, for example when nodes are built by hand, the node is returned with no
     * entry and later lookups give null.
     */
    private <T extends JsonNode> T track(T node) {
        JsonParser parser = jsonFactory.getJsonParser();
        if (parser != null) {
            locations.put(node, parser.currentTokenLocation());
        }
        return node;
    }

    @Override
    public ObjectNode objectNode() {
        // Passing this factory to the node means that children created through the node itself
        // also come from here and are tracked.
        return track(new ObjectNode(this));
    }

    @Override
    public ArrayNode arrayNode() {
        return track(new ArrayNode(this));
    }

    @Override
    public ArrayNode arrayNode(int capacity) {
        return track(new ArrayNode(this, capacity));
    }

    @Override
    public TextNode textNode(String text) {
        // A new node each time: the delegate shares one node for the empty string.
        return track(new TextNode(text));
    }

    @Override
    public NumericNode numberNode(int v) {
        // A new node each time: the delegate shares the nodes of small numbers.
        return track(new IntNode(v));
    }

    @Override
    public NumericNode numberNode(long v) {
        // Tracks the instance the delegate returns; if the delegate ever hands out a shared
        // instance, the last location recorded for it wins.
        return track(delegate.numberNode(v));
    }

    @Override
    public ValueNode numberNode(BigInteger v) {
        return track(delegate.numberNode(v));
    }

    @Override
    public NumericNode numberNode(float v) {
        return track(delegate.numberNode(v));
    }

    @Override
    public NumericNode numberNode(double v) {
        return track(delegate.numberNode(v));
    }

    @Override
    public ValueNode numberNode(BigDecimal v) {
        return track(delegate.numberNode(v));
    }

    @Override
    public BooleanNode booleanNode(boolean v) {
        // A new node each time: the delegate shares BooleanNode.TRUE and BooleanNode.FALSE.
        return track(new BooleanNode(v) { });
    }

    @Override
    public NullNode nullNode() {
        // A new node each time: the delegate shares NullNode.instance.
        return track(new NullNode() { });
    }
}
