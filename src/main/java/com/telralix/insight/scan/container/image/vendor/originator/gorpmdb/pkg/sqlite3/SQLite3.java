package com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.sqlite3;

import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.DBEntry;
import com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg.db.RpmDBInterface;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SQLite3 implements RpmDBInterface {

    private static final byte[] SQLITE3_HEADER_MAGIC = "SQLite format 3\u0000".getBytes();
    public static final Exception ERROR_INVALID_SQLITE3 = new Exception("invalid or unsupported SQLite3 format");

    private final Connection connection;

    private SQLite3(Connection connection) {
        this.connection = connection;
    }

    public static SQLite3 open(String path) throws Exception {

        // Make sure sqlite-jdbc's native library is staged to a location
        // it can be loaded from before the driver is used.
        // See SQLiteNativeBootstrap's javadoc for details.
        //
        // This call is idempotent: after the first invocation in a JVM,
        // every subsequent call is a short synchronized no-op (it only
        // emits a single debug log line).
        SQLiteNativeBootstrap.ensureLoaded();

        // Detect the file magic header
        // 0-15: SQLITE3_HEADER_MAGIC
        try (FileInputStream fis = new FileInputStream(path)) {
            byte[] header = new byte[16];
            int bytesRead = fis.read(header);
            if (bytesRead != 16) {
                throw new Exception("binary read error: less than 16 bytes read");
            }
            if (!Arrays.equals(header, SQLITE3_HEADER_MAGIC)) {
                throw ERROR_INVALID_SQLITE3;
            }
        }

        Connection conn;
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + path);
        } catch (SQLException e) {
            // Wrap the driver failure, keeping the original cause and the
            // path of the database that could not be opened.
            throw new Exception("failed to open sqlite3: " + path, e);
        }
        return new SQLite3(conn);
    }

    @Override
    public BlockingQueue<DBEntry> read() {
        BlockingQueue<DBEntry> entries = new LinkedBlockingQueue<>();
        new Thread(() -> {
            try {
                try (Statement stmt = this.connection.createStatement();
                     ResultSet rs = stmt.executeQuery("SELECT blob FROM Packages")) {
                    while (rs.next()) {
                        byte[] blob = rs.getBytes("blob");
                        entries.put(new DBEntry(blob, null));
                    }
                } catch (Exception e) {
                    try { entries.put(new DBEntry(null, e)); } catch (InterruptedException ignore) {}
                }
            } finally {
                try { entries.put(DBEntry.END); } catch (InterruptedException ignore) {}
            }
        }).start();
        return entries;
    }

    @Override
    public void close() throws Exception {
        if (this.connection != null && !this.connection.isClosed()) {
            this.connection.close();
        }
    }
}
