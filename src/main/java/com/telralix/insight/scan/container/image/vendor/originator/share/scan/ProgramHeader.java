/*
 * Holds one ELF program header entry, read from the file's current position in the given width and
 * byte order. A 64-bit entry puts flags second and spans 56 bytes. A 32-bit entry puts flags
 * seventh, spans 32 bytes and is zero-extended into the long fields. Each read advances the file
 * by exactly one entry, so repeated calls walk a table once the caller has moved to its start.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ProgramHeader {
    /**
     * The segment type for loadable segments, and the permission bits tested by the predicates
     * below.
     */
    static final int PT_LOAD = 1;
    static final int PF_X = 1;
    static final int PF_W = 2;
    static final int PF_R = 4;

    public final int type;
    public final int flags;
    public final long offset;
    public final long vaddr;
    public final long paddr;
    public final long filesz;
    public final long memsz;

    private ProgramHeader(int type, int flags, long offset, long vaddr, long paddr, long filesz, long memsz) {
        this.type = type;
        this.flags = flags;
        this.offset = offset;
        this.vaddr = vaddr;
        this.paddr = paddr;
        this.filesz = filesz;
        this.memsz = memsz;
    }

    public static ProgramHeader read(RandomAccessFile raf, boolean is64Bit, boolean isBigEndian) throws IOException {
        ByteOrder order = isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        
        if (is64Bit) {
            int type = readInt(raf, order);
            int flags = readInt(raf, order);
            long offset = readLong(raf, order);
            long vaddr = readLong(raf, order);
            long paddr = readLong(raf, order);
            long filesz = readLong(raf, order);
            long memsz = readLong(raf, order);
            // The alignment field is read and dropped so the file position ends at the entry's
            // end.
            readLong(raf, order); // align
            return new ProgramHeader(type, flags, offset, vaddr, paddr, filesz, memsz);
        } else {
            int type = readInt(raf, order);
            // The mask keeps 32-bit offsets and addresses unsigned. 64-bit values are taken as
            // read and can come out negative.
            long offset = readInt(raf, order) & 0xFFFFFFFFL;
            long vaddr = readInt(raf, order) & 0xFFFFFFFFL;
            long paddr = readInt(raf, order) & 0xFFFFFFFFL;
            long filesz = readInt(raf, order) & 0xFFFFFFFFL;
            long memsz = readInt(raf, order) & 0xFFFFFFFFL;
            int flags = readInt(raf, order);
            readInt(raf, order); // align
            return new ProgramHeader(type, flags, offset, vaddr, paddr, filesz, memsz);
        }
    }

    private static int readInt(RandomAccessFile raf, ByteOrder order) throws IOException {
        byte[] buf = new byte[4];
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(order).getInt();
    }

    private static long readLong(RandomAccessFile raf, ByteOrder order) throws IOException {
        byte[] buf = new byte[8];
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(order).getLong();
    }

    public boolean isLoadable() {
        return type == PT_LOAD;
    }

    public boolean isWriteable() {
        return (flags & PF_W) != 0;
    }

    public boolean isExecutable() {
        return (flags & PF_X) != 0;
    }
}
