/*
 * Extracts the Go toolchain version and the main module text from an ELF or PE executable. openExe
 * picks the reader by the file's magic bytes. readRawBuildInfo then reads up to 64 KiB from the
 * reader's data start and scans for the build-info magic at a 16-byte-aligned position. In the
 * newer layout, the version and module are varint-prefixed strings placed right after the 32-byte
 * header. In the older layout, pointers lead to string headers that are read back through the same
 * Exe. Try-with-resources closes the Exe on every path.
 */
package com.telralix.insight.scan.container.image.vendor.originator.share.scan;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

public class Golang {

    /**
     * These fourteen bytes open the build-info header. Byte 14 holds the pointer size and byte 15
     * holds the flags.
     */
    private static final byte[] BUILD_INFO_MAGIC = {(byte) 0xff, ' ', 'G', 'o', ' ', 'b', 'u', 'i', 'l', 'd', 'i', 'n', 'f', ':'};
    private static final int BUILD_INFO_ALIGN = 16;
    private static final int BUILD_INFO_SIZE = 32;

    /**
     * Version is fixed at construction, while module can be replaced later through setModule.
     */
    public static class RawBuildInfo {
        private final String version;
        private String module;
        
        public RawBuildInfo(String version, String module) {
            this.version = version;
            this.module = module;
        }
        
        public String getVersion() { return version; }
        public String getModule() { return module; }
        public void setModule(String module) { this.module = module; }
    }

    /**
     * With checkOnly true, returns null as soon as an aligned header is found and decodes nothing.
     * Otherwise returns the version and module. Throws IOException when no header is found, the
     * pointer size is unknown or the version is empty.
     */
    public static RawBuildInfo readRawBuildInfo(Path path, boolean checkOnly) throws IOException {
        try (Exe exe = openExe(path)) {
            long dataStart = exe.dataStart();
            // Fewer bytes can come back, because both readers stop at the end of the segment or
            // section that holds dataStart.
            byte[] data = exe.readData(dataStart, 64 * 1024);

            while (true) {
                int i = indexOf(data, BUILD_INFO_MAGIC);
                if (i < 0 || data.length - i < BUILD_INFO_SIZE) {
                    throw new IOException("Not a Go executable");
                }

                // 16-aligned?
                if (i % BUILD_INFO_ALIGN == 0 && data.length - i >= BUILD_INFO_SIZE) {
                    data = Arrays.copyOfRange(data, i, data.length);
                    break;
                }

                // Round i up (and next to next) to 16-aligned.
                int next = (i + BUILD_INFO_ALIGN - 1) & ~(BUILD_INFO_ALIGN - 1);
                if (next >= data.length) {
                    throw new IOException("Not a Go executable");
                }
                data = Arrays.copyOfRange(data, next, data.length);
            }

            if (checkOnly) {
                return null;
            }

            String vers = "";
            String mod = "";
            
            // The structure is as follows:
            // 1. Magic bytes: BUILD_INFO_MAGIC (14 bytes)
            // 2. Pointer size: 1 byte
            // 3. Byte order and flags: 1 byte
            // 4. Pointers to version and module (old format) or padding: 16 bytes
            // 5. String data (version, module) - either inline or as pointers
            
            // Pointer size
            int ptrSize = data[14] & 0xFF;
            
            // Byte order and flags
            byte endianByte = data[15];
            
            // Check for new buildinfo format
            if ((endianByte & 0x2) != 0) {
                // New format: inline strings with varint lengths
                // Data starts at offset 32 (BUILD_INFO_SIZE)
                
                // Decode version string
                DecodeStringResult versRes = decodeString(data, BUILD_INFO_SIZE);
                vers = versRes.s;
                
                // Decode module string  
                DecodeStringResult modRes = decodeString(data, BUILD_INFO_SIZE + versRes.n);
                mod = modRes.s;
                
            } else {
                // Old format: strings accessed via pointers
                boolean bigEndian = endianByte != 0x00;
                ByteOrder bo = bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                
                // The two pointers sit right after the flags byte, each as wide as a pointer: at
                // offsets 16 and 20 for 4 bytes, and at 16 and 24 for 8 bytes.
                if (ptrSize == 4) {
                    long versAddr = readPtr32(data, 16, bo);
                    long modAddr = readPtr32(data, 20, bo);
                    
                    vers = readString(exe, ptrSize, bo, versAddr);
                    mod = readString(exe, ptrSize, bo, modAddr);
                    
                } else if (ptrSize == 8) {
                    long versAddr = readPtr64(data, 16, bo);
                    long modAddr = readPtr64(data, 24, bo);
                    
                    vers = readString(exe, ptrSize, bo, versAddr);
                    mod = readString(exe, ptrSize, bo, modAddr);
                    
                } else {
                    throw new IOException("Not a Go executable");
                }
            }
            
            if (vers.isEmpty()) {
                throw new IOException("Not a Go executable");
            }
            
            // Parse module info - strip the 16-byte sentinels around it
            if (mod.length() >= 33 && mod.charAt(mod.length() - 17) == '\n') {
                mod = mod.substring(16, mod.length() - 16);
            } else {
                mod = "";
            }
            
            return new RawBuildInfo(vers, mod);
        }
    }
    
    private static class DecodeStringResult {
        String s;
        int n;
        
        DecodeStringResult(String s, int n) {
            this.s = s;
            this.n = n;
        }
    }
    
    /**
     * Decodes an unsigned base-128 varint length, low seven bits first, then the string it
     * prefixes. The n in the result counts the prefix bytes plus the string bytes. Example: bytes
     * 0x85 0x01 give 5 | 1<<7 = 133, so 133 string bytes follow a 2-byte prefix and n is 135. On
     * failure, returns an empty string with n 0.
     */
    private static DecodeStringResult decodeString(byte[] data, int offset) {
        // Decode varint length prefix
        long u = 0;
        int shift = 0;
        int n = 0;
        
        for (n = 0; n < 10; n++) {
            if (offset + n >= data.length) {
                break;
            }
            int b = data[offset + n] & 0xFF;
            u |= (long)(b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
        }
        
        // Compared as long, so a length that overflows int is rejected too.
        if (n == 10 || u < 0 || offset + n + 1 + u > data.length) {
            return new DecodeStringResult("", 0);
        }
        
        // n+1 for the length byte(s)
        String s = new String(data, offset + n + 1, (int)u);
        return new DecodeStringResult(s, n + 1 + (int)u);
    }

    // Opens the file as ELF or PE based on its magic bytes
    private static Exe openExe(Path file) throws IOException {
        // The channel only reads the first 16 bytes and is closed on return; the chosen reader
        // opens the file again itself.
        try (FileChannel fileChannel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer buffer = ByteBuffer.allocate(16);
            fileChannel.read(buffer);
            buffer.flip();
            // A file shorter than 16 bytes leaves the rest zero, which matches no magic.
            byte[] data = new byte[16];
            buffer.get(data, 0, buffer.remaining());
            
            // Check for ELF magic
            if (Arrays.equals(Arrays.copyOfRange(data, 0, 4), new byte[]{0x7f, 'E', 'L', 'F'})) {
                return new ElfExe(file.toFile());
            }
            
            // Check for PE magic
            if (Arrays.equals(Arrays.copyOfRange(data, 0, 2), new byte[]{'M', 'Z'})) {
                return new PeExe(file.toFile());
            }
            
            // Check for Mach-O magic
            if (Arrays.equals(Arrays.copyOfRange(data, 0, 4), new byte[]{(byte)0xfe, (byte)0xed, (byte)0xfa, (byte)0xce}) ||
                Arrays.equals(Arrays.copyOfRange(data, 1, 4), new byte[]{ (byte)0xfa, (byte)0xed, (byte)0xfe})) {
                // Mach-O not supported in this implementation
                throw new IOException("Mach-O executables are not supported");
            }
            
            
            throw new IOException("Unrecognized file format");
        }
    }
    
    
    /**
     * Returns the first index where target occurs in full, or -1, which includes the case where
     * data is shorter than target.
     */
    private static int indexOf(byte[] data, byte[] target) {
        for (int i = 0; i <= data.length - target.length; i++) {
            boolean found = true;
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }
    
    private static long readPtr32(byte[] arr, int off, ByteOrder bo) {
        ByteBuffer bb = ByteBuffer.wrap(arr, off, 4).order(bo);
        // The mask zero-extends the value, so a 32-bit pointer with its top bit set stays a
        // positive address.
        return bb.getInt() & 0xFFFFFFFFL; // Convert to unsigned long
    }
    
    private static long readPtr64(byte[] arr, int off, ByteOrder bo) {
        ByteBuffer bb = ByteBuffer.wrap(arr, off, 8).order(bo);
        // The value is signed, so an address with its top bit set comes out negative, and both
        // readers then throw on it.
        return bb.getLong();
    }
    
    /**
     * Reads a Go string header at addr, made of a data pointer and then a length, each ptrSize
     * wide, and then reads that many bytes at the pointer. A short read of either part returns an
     * empty string, and a length outside 0 to 10 MiB throws. Example: a 64-bit header holding
     * pointer P and length 8 leads to an 8-byte read at P.
     */
    private static String readString(Exe exe, int ptrSize, ByteOrder bo, long addr) throws IOException {
        byte[] hdr = exe.readData(addr, 2L * ptrSize);
        if (hdr == null || hdr.length < 2 * ptrSize) {
            return "";
        }
        
        long dataAddr, dataLen;
        if (ptrSize == 4) {
            dataAddr = readPtr32(hdr, 0, bo);
            dataLen = readPtr32(hdr, 4, bo);
        } else {
            dataAddr = readPtr64(hdr, 0, bo);
            dataLen = readPtr64(hdr, 8, bo);
        }
        
        // Validate string length to prevent OutOfMemory attacks
        final long MAX_STRING_LENGTH = 10 * 1024 * 1024; // 10MB limit for strings
        if (dataLen < 0 || dataLen > MAX_STRING_LENGTH) {
            throw new IOException(String.format(
                    "Invalid string length: %d bytes (%.2f MB), maximum allowed is %d bytes (%.2f MB)",
                    dataLen, dataLen / (1024.0 * 1024.0),
                    MAX_STRING_LENGTH, MAX_STRING_LENGTH / (1024.0 * 1024.0)));
        }
        byte[] strBytes = exe.readData(dataAddr, dataLen);
        if (strBytes == null || strBytes.length < dataLen) {
            return "";
        }
        
        return new String(strBytes, 0, (int)dataLen);
    }
}
