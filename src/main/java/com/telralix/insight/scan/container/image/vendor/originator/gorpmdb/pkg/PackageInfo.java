/*
 * Decodes one rpm header blob into the few values a package listing needs. fromHeaderBlob checks
 * the two counts against the blob length and walks the index entries. At each entry's offset into
 * the data store it reads the name, version, release and arch strings and the epoch number; getEvr
 * then joins these into epoch:version-release form.
 */
package com.telralix.insight.scan.container.image.vendor.originator.gorpmdb.pkg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The name, epoch, version, release and architecture of one installed rpm package, read from its
 * header blob.
 */
public class PackageInfo {

    static final int RPMTAG_NAME = 1000;
    static final int RPMTAG_VERSION = 1001;
    static final int RPMTAG_RELEASE = 1002;
    static final int RPMTAG_EPOCH = 1003;
    static final int RPMTAG_ARCH = 1022;

    private static final int RPM_INT32_TYPE = 4;
    private static final int RPM_STRING_TYPE = 6;
    private static final int RPM_I18NSTRING_TYPE = 9;

    private static final int ENTRY_INFO_SIZE = 16;

    private String name;
    private String version;
    private String release;
    /**
     * Stays 0 when the blob has no usable int32 epoch entry, and getEvr treats 0 as no epoch.
     */
    private int epoch;
    private String arch;

    public String getName() {
        return name;
    }

    public String getArch() {
        return arch;
    }

    /**
     * "version-release", with "epoch:" in front when the epoch is not 0.
     */
    public String getEvr() {
        // With epoch 1, version 2.3 and release 4 this gives 1:2.3-4; with epoch 0 it gives 2.3-4.
        String vr = version + "-" + release;
        return epoch != 0 ? epoch + ":" + vr : vr;
    }

    /**
     * Reads a header blob as the database stores it: the index entry count and the data size
     * (int32 each), the index entries (tag, type, offset, count; int32 each), then the data store.
     * All numbers are big-endian and strings NUL-terminated.
     */
    static PackageInfo fromHeaderBlob(byte[] blob) throws IOException {
        if (blob == null || blob.length < 8) {
            throw new IOException("rpm header blob too short");
        }
        ByteBuffer bb = ByteBuffer.wrap(blob).order(ByteOrder.BIG_ENDIAN);
        int indexCount = bb.getInt();
        int dataSize = bb.getInt();
        // Computed as a long so a huge index count cannot wrap around. With 3 entries the data
        // store starts at 8 + 3 × 16 = 56, and with 40 data bytes the blob must hold at least 96
        // bytes.
        long dataStart = 8L + (long) indexCount * ENTRY_INFO_SIZE;
        if (indexCount < 0 || dataSize < 0 || dataStart + dataSize > blob.length) {
            throw new IOException("invalid rpm header: " + indexCount + " entries, " + dataSize + " data bytes");
        }
        PackageInfo pkg = new PackageInfo();
        for (int i = 0; i < indexCount; i++) {
            int tag = bb.getInt();
            int type = bb.getInt();
            int offset = bb.getInt();
            bb.getInt(); // count
            // An offset outside the data store is skipped rather than treated as an error; a
            // required tag lost this way fails the check after the loop.
            if (offset < 0 || offset >= dataSize) {
                continue;
            }
            // Fits in an int because dataStart plus dataSize was already checked against the blob
            // length.
            int at = (int) dataStart + offset;
            // When a tag appears twice, the value from its last entry is kept.
            switch (tag) {
                case RPMTAG_NAME:
                    pkg.name = readString(blob, at, type);
                    break;
                case RPMTAG_VERSION:
                    pkg.version = readString(blob, at, type);
                    break;
                case RPMTAG_RELEASE:
                    pkg.release = readString(blob, at, type);
                    break;
                case RPMTAG_ARCH:
                    pkg.arch = readString(blob, at, type);
                    break;
                case RPMTAG_EPOCH:
                    // Any other type, or fewer than four bytes left, leaves the epoch at 0.
                    if (type == RPM_INT32_TYPE && at + 4 <= blob.length) {
                        pkg.epoch = ByteBuffer.wrap(blob, at, 4).order(ByteOrder.BIG_ENDIAN).getInt();
                    }
                    break;
                default:
                    break;
            }
        }
        // Arch is not required and may stay null, in which case getArch returns null.
        if (pkg.name == null || pkg.version == null || pkg.release == null) {
            throw new IOException("rpm header without name, version or release");
        }
        return pkg;
    }

    private static String readString(byte[] blob, int at, int type) throws IOException {
        if (type != RPM_STRING_TYPE && type != RPM_I18NSTRING_TYPE) {
            throw new IOException("unexpected rpm tag type " + type);
        }
        int end = at;
        // Reads up to the first NUL byte, or to the end of the blob if there is none.
        while (end < blob.length && blob[end] != 0) {
            end++;
        }
        return new String(blob, at, end - at, StandardCharsets.UTF_8);
    }
}
