package com.telralix.insight.scan.model;

import com.telralix.insight.scan.hash.HashType;
import com.telralix.insight.scan.hash.IMatchable;

import java.util.Map;

/**
 * A file or archive met by a file scan: its path, its hashes, the id of the request item it came
 * from, whether the module consumes it, and the JSON a manifest reader or container scanner gave
 * for it.
 */
public class FileScanItem {
    private final String path;
    private final Map<HashType, IMatchable> hashes;
    private final String id;
    private final boolean consumed;
    private String json;

    public FileScanItem(final String path, final Map<HashType, IMatchable> hashes, final String id,
                        final boolean consumed) {
        this.path = path;
        this.hashes = hashes;
        this.id = id;
        this.consumed = consumed;
    }

    public String getPath() {
        return path;
    }

    public Map<HashType, IMatchable> getHashes() {
        return hashes;
    }

    public String getId() {
        return id;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public String getJson() {
        return json;
    }

    public void setJson(final String json) {
        this.json = json;
    }
}
