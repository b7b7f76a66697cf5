/*
 * Reads a Windows PE binary by virtual address for the Go build-info scan, using a PE parser
 * library that loads the headers once in the constructor. readData subtracts the image base to get
 * a relative address and finds the section whose raw data covers it. It then reads those bytes
 * from the file, opening the file anew on each call. dataStart returns the first section flagged
 * as initialized, readable, writable data. It adds the image base back to that section's address,
 * so the result can go straight into readData.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import com.github.katjahahn.parser.PEData;
import com.github.katjahahn.parser.PELoader;
import com.github.katjahahn.parser.StandardField;
import com.github.katjahahn.parser.optheader.WindowsEntryKey;
import com.github.katjahahn.parser.sections.SectionCharacteristic;
import com.github.katjahahn.parser.sections.SectionHeaderKey;
import com.github.katjahahn.parser.sections.SectionTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class PeExe implements Exe {

    private final File file;
    private final PEData pe;

    public PeExe(File file) throws IOException {
        this.file = file;
        this.pe = PELoader.loadPE(file);
    }

    @Override
    public void close() throws IOException {
        // Nothing stays open: readData opens the file for each read. The file belongs to the
        // image being scanned and is read again after this, so it stays.
    }

    /**
     * Returns 0 when the optional header or its image-base field is missing, which leaves
     * addresses unshifted.
     */
    private long imageBase() {
        if (pe.getOptionalHeader() != null) {
            StandardField imageBaseField = 
                pe.getOptionalHeader().getField(WindowsEntryKey.IMAGE_BASE);
            if (imageBaseField != null) {
                return imageBaseField.getValue();
            }
        }
        return 0;
    }

    @Override
    public byte[] readData(long addr, long size) throws IOException {
        addr -= imageBase();

        SectionTable sectionTable = pe.getSectionTable();
        List<com.github.katjahahn.parser.sections.SectionHeader> sections = sectionTable.getSectionHeaders();
        
        for (com.github.katjahahn.parser.sections.SectionHeader sect : sections) {
            long virtualAddress = sect.get(SectionHeaderKey.VIRTUAL_ADDRESS);
            long sizeOfRawData = sect.get(SectionHeaderKey.SIZE_OF_RAW_DATA);
            
            // Only the section's raw size counts, so addresses past its file-backed bytes are not
            // mapped. Example: with image base 0x400000, addr 0x401010 and a section at 0x1000
            // with 0x200 raw bytes, the relative address 0x1010 lies inside, and n is 0x1F0 before
            // it is capped by size.
            if (virtualAddress <= addr && addr <= virtualAddress + sizeOfRawData - 1) {
                long n = virtualAddress + sizeOfRawData - addr;
                if (n > size) {
                    n = size;
                }
                
                byte[] data = new byte[(int) n];
                
                // Use try-with-resources for FileInputStream and FileChannel
                try (FileInputStream fis = new FileInputStream(file);
                     FileChannel fileChannel = fis.getChannel()) {
                    // The file position is the section's raw-data pointer plus the offset into the
                    // section. With a raw pointer of 0x400, the example above reads from 0x410.
                    fileChannel.position(sect.get(SectionHeaderKey.POINTER_TO_RAW_DATA) + (addr - virtualAddress));
                    fileChannel.read(ByteBuffer.wrap(data));
                }
                
                return data;
            }
        }
        
        throw new IOException("Address not mapped");
    }

    @Override
    public long dataStart() {
        final int IMAGE_SCN_CNT_INITIALIZED_DATA = 0x00000040;
        final int IMAGE_SCN_MEM_READ = 0x40000000;
        final int IMAGE_SCN_MEM_WRITE = 0x80000000;
        final int IMAGE_SCN_ALIGN_MASK = 0x00F00000;

        final int EXPECTED_FLAGS = IMAGE_SCN_CNT_INITIALIZED_DATA | IMAGE_SCN_MEM_READ | IMAGE_SCN_MEM_WRITE;

        SectionTable sectionTable = pe.getSectionTable();
        List<com.github.katjahahn.parser.sections.SectionHeader> sections = sectionTable.getSectionHeaders();

        // Find the first non-empty initialized, readable and writable data section
        for (com.github.katjahahn.parser.sections.SectionHeader sect : sections) {
            long virtualAddress = sect.get(SectionHeaderKey.VIRTUAL_ADDRESS);
            long sizeOfRawData = sect.get(SectionHeaderKey.SIZE_OF_RAW_DATA);
            long combinedFlags = sect.getCharacteristics().stream()
                    .mapToLong(SectionCharacteristic::getValue)
                    .reduce(0L, (a, b) -> a | b);

            // Alignment bits are cleared so that sections with any alignment compare the same way.
            // The test is an equality, so a section with further characteristics is passed over.
            long maskedFlags = combinedFlags & ~IMAGE_SCN_ALIGN_MASK;
            boolean matches = (maskedFlags == EXPECTED_FLAGS);

            if (virtualAddress != 0 && sizeOfRawData != 0 && matches) {
                return virtualAddress + imageBase();
            }
        }

        // Zero when no section qualifies; Golang then asks readData for the image base, minus
        // which nothing is shifted.
        return 0;
    }
}
