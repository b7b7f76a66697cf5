/*
 * Every parser this factory makes passes through remember, so getJsonParser returns the latest
 * one. A node factory used alongside it can then read the parser's current location while a tree
 * is built. Only one parser is held, so the value always refers to the most recent parse started
 * through this factory.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.io.IOContext;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A {@link JsonFactory} that remembers the parser it created last, so that a node factory can ask
 * it where the current token starts.
 */
public class AccessibleJsonParserJsonFactory extends JsonFactory {

    /**
     * JsonFactory is Serializable; transient keeps a live parser out of the serialized form.
     */
    private transient JsonParser jsonParser;

    public JsonParser getJsonParser() {
        return jsonParser;
    }

    private JsonParser remember(JsonParser parser) {
        this.jsonParser = parser;
        return parser;
    }

    /**
     * All five hooks are overridden, so parsers made from streams, readers, char and byte arrays,
     * and DataInput are all remembered.
     */
    @Override
    protected JsonParser _createParser(InputStream in, IOContext ctxt) throws IOException {
        return remember(super._createParser(in, ctxt));
    }

    @Override
    protected JsonParser _createParser(Reader r, IOContext ctxt) throws IOException {
        return remember(super._createParser(r, ctxt));
    }

    @Override
    protected JsonParser _createParser(char[] data, int offset, int len, IOContext ctxt, boolean recyclable)
            throws IOException {
        return remember(super._createParser(data, offset, len, ctxt, recyclable));
    }

    @Override
    protected JsonParser _createParser(byte[] data, int offset, int len, IOContext ctxt) throws IOException {
        return remember(super._createParser(data, offset, len, ctxt));
    }

    @Override
    protected JsonParser _createParser(DataInput input, IOContext ctxt) throws IOException {
        return remember(super._createParser(input, ctxt));
    }
}
