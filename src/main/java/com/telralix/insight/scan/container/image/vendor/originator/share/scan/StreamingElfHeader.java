package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses ELF headers from a RandomAccessFile without loading the entire file.
 * Supports both 32-bit and 64-bit ELF files, with little and big endian byte order.
 */
public class StreamingElfHeader {
    private static final Logger log = LoggerFactory.getLogger(StreamingElfHeader.class);

    // ELF magic bytes
    private static final byte[] ELF_MAGIC = {0x7f, 'E', 'L', 'F'};

    private final boolean is64Bit;
    private final boolean isBigEndian;
    private final ByteOrder byteOrder;
    private final List<ProgramHeader> programHeaders;
    private final List<SectionHeader> sectionHeaders;

    private StreamingElfHeader(boolean is64Bit, boolean isBigEndian,
                               List<ProgramHeader> programHeaders, List<SectionHeader> sectionHeaders) {
        this.is64Bit = is64Bit;
        this.isBigEndian = isBigEndian;
        this.byteOrder = isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        this.programHeaders = programHeaders;
        this.sectionHeaders = sectionHeaders;
    }

    /**
     * Parses an ELF file from the given RandomAccessFile.
     *
     * @param raf RandomAccessFile to parse
     * @return StreamingElfHeader with parsed headers
     * @throws IOException if the file is not a valid ELF file or cannot be read
     */
    public static StreamingElfHeader parse(RandomAccessFile raf) throws IOException {
        // Read e_ident (first 16 bytes)
        byte[] ident = new byte[16];
        // Always starts from the file start, whatever the caller's file position.
        raf.seek(0);
        // A file shorter than 16 bytes fails here with EOFException.
        raf.readFully(ident);

        // Validate magic bytes
        for (int i = 0; i < ELF_MAGIC.length; i++) {
            if (ident[i] != ELF_MAGIC[i]) {
                throw new IOException("Not an ELF file");
            }
        }

        // EI_CLASS (byte 4): 1 = 32-bit, 2 = 64-bit
        boolean is64Bit = ident[4] == 2;
        // Checked before any header field is read, because the class picks which field offsets
        // apply.
        if (ident[4] != 1 && ident[4] != 2) {
            throw new IOException("Invalid ELF class: " + ident[4]);
        }

        // EI_DATA (byte 5): 1 = little endian, 2 = big endian
        boolean isBigEndian = ident[5] == 2;
        if (ident[5] != 1 && ident[5] != 2) {
            throw new IOException("Invalid ELF data encoding: " + ident[5]);
        }

        ByteOrder order = isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;

        // Both helpers seek to absolute offsets, so neither depends on where the other left the
        // file pointer.
        List<ProgramHeader> programHeaders = parseProgramHeaders(raf, is64Bit, order);
        List<SectionHeader> sectionHeaders = parseSectionHeaders(raf, is64Bit, order);

        return new StreamingElfHeader(is64Bit, isBigEndian, programHeaders, sectionHeaders);
    }

    /**
     * Parses program headers (segment headers) from the ELF file.
     */
    private static List<ProgramHeader> parseProgramHeaders(RandomAccessFile raf, boolean is64Bit, ByteOrder order) throws IOException {
        long phoff;
        int phentsize;
        int phnum;

        if (is64Bit) {
            // 64-bit ELF header offsets
            phoff = readLongAt(raf, 32, order);  // e_phoff at offset 32
            phentsize = readShortAt(raf, 54, order) & 0xFFFF;  // e_phentsize at offset 54
            phnum = readShortAt(raf, 56, order) & 0xFFFF;      // e_phnum at offset 56
        } else {
            // 32-bit ELF header offsets
            phoff = readIntAt(raf, 28, order) & 0xFFFFFFFFL;   // e_phoff at offset 28
            phentsize = readShortAt(raf, 42, order) & 0xFFFF;  // e_phentsize at offset 42
            phnum = readShortAt(raf, 44, order) & 0xFFFF;      // e_phnum at offset 44
        }

        // A zero count or a zero entry size means no program headers, not an error.
        if (phnum == 0 || phentsize == 0) {
            return Collections.emptyList();
        }

        // Validate phoff bounds
        long fileLen = raf.length();
        // A 64-bit offset with its top bit set reads as negative and is rejected here.
        if (phoff < 0 || phoff >= fileLen) {
            log.debug("Invalid program header offset: {} (file size: {})", phoff, fileLen);
            return Collections.emptyList();
        }

        List<ProgramHeader> headers = new ArrayList<>(phnum);
        for (int i = 0; i < phnum; i++) {
            // Widened before multiplying: 65535 entries of 65535 bytes span 4294836225 bytes,
            // beyond int range.
            long seekPos = phoff + ((long) i * phentsize);
            // Ensure we don't seek beyond file bounds
            if (seekPos < 0 || seekPos + phentsize > fileLen) {
                log.debug("Program header {} at offset {} extends beyond file, stopping parse", i, seekPos);
                break;
            }
            raf.seek(seekPos);
            headers.add(ProgramHeader.read(raf, is64Bit, order == ByteOrder.BIG_ENDIAN));
        }

        return headers;
    }

    /**
     * Parses section headers from the ELF file and resolves section names.
     */
    private static List<SectionHeader> parseSectionHeaders(RandomAccessFile raf, boolean is64Bit, ByteOrder order) throws IOException {
        long shoff;
        int shentsize;
        int shnum;
        int shstrndx;

        if (is64Bit) {
            // 64-bit ELF header offsets
            shoff = readLongAt(raf, 40, order);                // e_shoff at offset 40
            shentsize = readShortAt(raf, 58, order) & 0xFFFF;  // e_shentsize at offset 58
            shnum = readShortAt(raf, 60, order) & 0xFFFF;      // e_shnum at offset 60
            shstrndx = readShortAt(raf, 62, order) & 0xFFFF;   // e_shstrndx at offset 62
        } else {
            // 32-bit ELF header offsets
            shoff = readIntAt(raf, 32, order) & 0xFFFFFFFFL;   // e_shoff at offset 32
            shentsize = readShortAt(raf, 46, order) & 0xFFFF;  // e_shentsize at offset 46
            shnum = readShortAt(raf, 48, order) & 0xFFFF;      // e_shnum at offset 48
            shstrndx = readShortAt(raf, 50, order) & 0xFFFF;   // e_shstrndx at offset 50
        }

        // A zero count or a zero entry size means no section headers, not an error.
        if (shnum == 0 || shentsize == 0) {
            return Collections.emptyList();
        }

        // Validate shoff bounds
        long fileLen = raf.length();
        // A 64-bit offset with its top bit set reads as negative and is rejected here.
        if (shoff < 0 || shoff >= fileLen) {
            log.debug("Invalid section header offset: {} (file size: {})", shoff, fileLen);
            return Collections.emptyList();
        }

        List<SectionHeader> headers = new ArrayList<>(shnum);
        for (int i = 0; i < shnum; i++) {
            // Widened before multiplying, as for program headers.
            long seekPos = shoff + ((long) i * shentsize);
            // Ensure we don't seek beyond file bounds
            if (seekPos < 0 || seekPos + shentsize > fileLen) {
                log.debug("Section header {} at offset {} extends beyond file, stopping parse", i, seekPos);
                break;
            }
            raf.seek(seekPos);
            headers.add(SectionHeader.read(raf, is64Bit, order == ByteOrder.BIG_ENDIAN));
        }

        // Resolve section names using the string table
        if (shstrndx < headers.size()) {
            SectionHeader stringTable = headers.get(shstrndx);
            for (SectionHeader header : headers) {
                try {
                    // The string table's own header is named too. A failed lookup is logged and
                    // that header keeps an empty name while the rest continue.
                    header.resolveName(raf, stringTable, order);
                } catch (IOException e) {
                    log.debug("Failed to resolve section name for index {}", header.nameIndex, e);
                }
            }
        }

        return headers;
    }

    /**
     * Moves the shared file pointer; later reads continue from the new position.
     */
    private static int readIntAt(RandomAccessFile raf, long offset, ByteOrder order) throws IOException {
        raf.seek(offset);
        byte[] buf = new byte[4];
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(order).getInt();
    }

    private static long readLongAt(RandomAccessFile raf, long offset, ByteOrder order) throws IOException {
        raf.seek(offset);
        byte[] buf = new byte[8];
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(order).getLong();
    }

    /**
     * Signed result; callers mask with 0xFFFF so 0xFFFF reads as 65535, not -1.
     */
    private static short readShortAt(RandomAccessFile raf, long offset, ByteOrder order) throws IOException {
        raf.seek(offset);
        byte[] buf = new byte[2];
        raf.readFully(buf);
        return ByteBuffer.wrap(buf).order(order).getShort();
    }

    public List<ProgramHeader> getProgramHeaders() {
        return programHeaders;
    }

    public List<SectionHeader> getSectionHeaders() {
        return sectionHeaders;
    }

    public boolean is64Bit() {
        return is64Bit;
    }

    public boolean isBigEndian() {
        return isBigEndian;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }
}
