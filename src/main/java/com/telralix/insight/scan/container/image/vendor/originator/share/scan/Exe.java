/*
 * Reads an executable's bytes by virtual address and reports where its data region starts.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.IOException;

public interface Exe extends AutoCloseable {
    byte[] readData(long addr, long size) throws IOException;
    
    long dataStart() throws IOException;
    
    @Override
    void close() throws IOException;
}
