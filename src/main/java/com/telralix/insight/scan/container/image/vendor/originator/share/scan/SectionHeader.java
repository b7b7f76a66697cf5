/*
 * Decodes one ELF section header entry from a RandomAccessFile already positioned at that entry's
 * start. It keeps the name index, type, flags, address, file offset and size. read consumes the
 * whole entry and widens 32-bit fields to unsigned longs. resolveName later seeks into a
 * string-table section to fill in the name, so it must run after read and it moves the file
 * pointer.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Represents an ELF section header.
 */
public class SectionHeader {
    public final int nameIndex;
    public final int type;
    public final long flags;
    public final long addr;
    public final long offset;
    public final long size;
    /**
     * Mutable, unlike the other fields: it starts as "" and only resolveName changes it.
     */
    public String name;

    static final int SHT_STRTAB = 3;

    SectionHeader(int nameIndex, int type, long flags, long addr, long offset, long size) {
        this.nameIndex = nameIndex;
        this.type = type;
        this.flags = flags;
        this.addr = addr;
        this.offset = offset;
        this.size = size;
        this.name = "";
    }

    /**
     * Reads a section header from the RandomAccessFile.
     */
    public static SectionHeader read(RandomAccessFile raf, boolean is64Bit, boolean isBigEndian) throws IOException {
        ByteOrder order = isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;

        // The 64-bit entry is 64 bytes: two ints, four longs, then link, info, addralign and
        // entsize are read and discarded so the file pointer ends just past the entry.
        if (is64Bit) {
            int nameIndex = readInt(raf, order);
            int type = readInt(raf, order);
            long flags = readLong(raf, order);
            long addr = readLong(raf, order);
            long offset = readLong(raf, order);
            long size = readLong(raf, order);
            readInt(raf, order); // link
            readInt(raf, order); // info
            readLong(raf, order); // addralign
            readLong(raf, order); // entsize
            return new SectionHeader(nameIndex, type, flags, addr, offset, size);
        } else {
            int nameIndex = readInt(raf, order);
            int type = readInt(raf, order);
            // 32-bit fields are read as signed ints and masked to unsigned, so 0xFFFFFFFF becomes
            // 4294967295 rather than -1; the whole entry is 40 bytes.
            long flags = readInt(raf, order) & 0xFFFFFFFFL;
            long addr = readInt(raf, order) & 0xFFFFFFFFL;
            long offset = readInt(raf, order) & 0xFFFFFFFFL;
            long size = readInt(raf, order) & 0xFFFFFFFFL;
            readInt(raf, order); // link
            readInt(raf, order); // info
            readInt(raf, order); // addralign
            readInt(raf, order); // entsize
            return new SectionHeader(nameIndex, type, flags, addr, offset, size);
        }
    }

    /**
     * Resolves the section name from the string table.
     */
    public void resolveName(RandomAccessFile raf, SectionHeader stringTable, ByteOrder order) throws IOException {
        if (stringTable != null && stringTable.type == SHT_STRTAB) {
            // nameIndex is a signed int, so a raw value with its top bit set fails this check and
            // leaves the name empty.
            if (nameIndex >= 0 && nameIndex < stringTable.size) {
                // Seek to the string in the string table
                long nameOffset = stringTable.offset + nameIndex;
                // Read up to 256 bytes or until null terminator
                long remainingInTable = stringTable.size - nameIndex;
                // The read is bounded by both the table end and 256 bytes: with size 100 and
                // nameIndex 90, at most 10 bytes are read, and a string with no terminator inside
                // that limit is cut at the limit.
                int maxLength = (int) Math.min(256, remainingInTable);

                raf.seek(nameOffset);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < maxLength; i++) {
                    byte b = raf.readByte();
                    if (b == 0) {
                        break;
                    }
                    // Each byte becomes one char directly, with no charset decoding.
                    sb.append((char) b);
                }
                name = sb.toString();
            } else {
                name = "";
            }
        } else {
            name = "";
        }
    }

    private static int readInt(RandomAccessFile raf, ByteOrder order) throws IOException {
        byte[] buf = new byte[4];
        // readFully throws EOFException when fewer than 4 bytes remain, so a truncated entry fails
        // rather than yielding partial data.
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(order).getInt();
    }

    private static long readLong(RandomAccessFile raf, ByteOrder order) throws IOException {
        byte[] buf = new byte[8];
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(order).getLong();
    }
}
