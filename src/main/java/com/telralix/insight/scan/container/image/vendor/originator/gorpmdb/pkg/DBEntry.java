/*
 * The item a backend puts on its queue: either a header blob, or an error for the reader to
 * rethrow.
 */
package com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg;

/**
 * One package header blob read from an rpm database, or the error that stopped the reading.
 * {@link #END} comes last.
 */
public class DBEntry {

    /**
     * A sentinel matched by reference, so a new DBEntry with two nulls does not end the reading.
     */
    public static final DBEntry END = new DBEntry(null, null);

    private final byte[] value;
    private final Exception err;

    public DBEntry(byte[] value, Exception err) {
        this.value = value;
        this.err = err;
    }

    public byte[] getValue() {
        return value;
    }

    public Exception getErr() {
        return err;
    }
}
