/*
 * Reads an ELF binary by virtual address for the Go build-info scan. The constructor opens the
 * file and parses its headers once. The open handle stays open until close and is shared by every
 * readData call. readData turns an address into a file offset through the first program header
 * whose file-backed range contains it. dataStart picks where the build-info search begins,
 * preferring the section named .go.buildinfo.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElfExe implements Exe {

    private static final Logger log = LoggerFactory.getLogger(ElfExe.class);

    private final RandomAccessFile raf;
    private final StreamingElfHeader header;


    public ElfExe(File file) throws IOException {

        // Opened before parsing so the header parser can read from it. If parsing fails, the
        // handle is closed before the exception propagates, so a failed constructor leaves no file
        // open.
        this.raf = new RandomAccessFile(file, "r");
        try {
            this.header = StreamingElfHeader.parse(raf);
            log.debug("STREAMING PARSER: Successfully parsed headers for {} using streaming approach", file.getName());
        } catch (IOException e) {
            // Clean up on error
            try {
                raf.close();
            } catch (IOException closeEx) {
                log.debug("Error closing RandomAccessFile after parse failure", closeEx);
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        if (raf != null) {
            raf.close();
        }
    }

    @Override
    public byte[] readData(long addr, long size) throws IOException {
        if (addr < 0 || size < 0) {
            throw new IOException("Invalid read parameters: addr=" + addr + ", size=" + size);
        }

        // Robust size validation to prevent OutOfMemory attacks
        final long MAX_READ_SIZE = 100 * 1024 * 1024; // 100MB limit
        if (size > MAX_READ_SIZE) {
            throw new IOException(String.format(
                    "Read size too large: requested %d bytes (%.2f MB), maximum allowed is %d bytes (%.2f MB)",
                    size, size / (1024.0 * 1024.0),
                    MAX_READ_SIZE, MAX_READ_SIZE / (1024.0 * 1024.0)));
        }

        List<ProgramHeader> programHeaders = header.getProgramHeaders();

        // Look for a program header whose file-backed range includes addr
        for (ProgramHeader prog : programHeaders) {
            // The offset is compared against filesz - 1 instead of comparing addr with vaddr +
            // filesz, so no sum can overflow. Segments with no file bytes or a negative vaddr are
            // skipped. Example: vaddr 0x400000, filesz 0x1000 and addr 0x400800 match, because
            // 0x800 <= 0xFFF.
            if (prog.vaddr <= addr && prog.filesz > 0 && prog.vaddr >= 0 &&
                addr - prog.vaddr <= prog.filesz - 1) {
                // Calculate max size to read for this segment
                long n = prog.filesz - (addr - prog.vaddr);
                if (n > size) {
                    n = size;
                }

                byte[] data = new byte[(int) n];

                long offsetInSegment = addr - prog.vaddr;

                // Ensure we don't overflow when calculating the file offset
                if (prog.offset < 0 || offsetInSegment > Long.MAX_VALUE - prog.offset) {
                    throw new IOException("File offset calculation would overflow");
                }

                long fileOffset = prog.offset + offsetInSegment;

                // Synchronize file access to prevent concurrent modification
                synchronized (raf) {
                    raf.seek(fileOffset);
                    raf.readFully(data);
                }

                return data;
            }
        }

        throw new IOException("Address not mapped");
    }

    @Override
    public long dataStart() {
        List<SectionHeader> sectionHeaders = header.getSectionHeaders();

        // Check for .go.buildinfo section first
        for (SectionHeader section : sectionHeaders) {
            if (".go.buildinfo".equals(section.name)) {
                return section.addr;
            }
        }

        // Otherwise use the first loadable, writable, non-executable segment
        List<ProgramHeader> programHeaders = header.getProgramHeaders();
        for (ProgramHeader prog : programHeaders) {
            if (prog.isLoadable() && prog.isWriteable() && !prog.isExecutable()) {
                return prog.vaddr;
            }
        }

        // Zero means no candidate was found. Golang then reads from address 0, which fails unless
        // some segment maps it.
        return 0;
    }
}
