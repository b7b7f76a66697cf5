/*
 * Turns an SQLite rpm database into package records. The backend queues header blobs and each is
 * decoded until the END marker arrives; the database is closed on every path.
 */
package com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg;

import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.db.RpmDBInterface;
import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.sqlite3.SQLite3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Lists the packages of an SQLite rpm database (rpmdb.sqlite).
 */
public class RpmDB {

    private RpmDB() {}

    /**
     * @throws Exception when the file is not an SQLite database, its Packages table can't be read
     *                   or a header blob is malformed
     */
    public static List<PackageInfo> listPackages(String path) throws Exception {
        RpmDBInterface db = SQLite3.open(path);
        try {
            List<PackageInfo> packages = new ArrayList<>();
            BlockingQueue<DBEntry> entries = db.read();
            // take blocks, so the backend must always finish with END, and the test is by
            // reference.
            for (DBEntry entry = entries.take(); entry != DBEntry.END; entry = entries.take()) {
                // The first queued error stops the listing and is rethrown unchanged, and the
                // packages read so far are dropped.
                if (entry.getErr() != null) {
                    throw entry.getErr();
                }
                packages.add(PackageInfo.fromHeaderBlob(entry.getValue()));
            }
            return packages;
        } finally {
            db.close();
        }
    }
}
