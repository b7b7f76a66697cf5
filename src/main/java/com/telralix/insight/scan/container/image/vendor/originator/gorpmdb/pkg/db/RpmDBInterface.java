/*
 * The contract a database backend meets for RpmDB: read queues every header blob and then END, and
 * close is called once reading stops.
 */
package com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.db;

import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.DBEntry;

import java.util.concurrent.BlockingQueue;

/**
 * An rpm database backend: hands out the package header blobs, then {@link DBEntry#END}.
 */
public interface RpmDBInterface {

    BlockingQueue<DBEntry> read();

    void close() throws Exception;
}
