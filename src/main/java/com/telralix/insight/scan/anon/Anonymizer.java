/*
 * Path anonymizer controlled only by its constructor flag. When the flag is off, anonymize returns
 * its argument unchanged. When it is on, the path is split at '/', each part is hashed on its own
 * by anonymizeName and the parts are joined again with '/', so the shape of the path survives
 * while its names do not.
 */
package com.telralix.insight.scan.anon;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hides the names of the paths a scan records. As injected it leaves them as they are; built to
 * anonymize, every name of a path becomes its SHA-1 in hex, a file keeping its extension.
 */
@Named
@Singleton
public class Anonymizer {
    private final boolean anonymize;

    @Inject
    public Anonymizer() {
        this(false);
    }

    public Anonymizer(final boolean anonymize) {
        this.anonymize = anonymize;
    }

    public String anonymize(final String path) {
        if (!anonymize || path == null) {
            return path;
        }
        // Limit -1 keeps empty parts, so "/lib/a.jar" keeps its leading slash and "lib/" its
        // trailing one; each nonempty part becomes 40 hex digits plus its extension.
        final String[] names = path.split("/", -1);
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                result.append('/');
            }
            result.append(anonymizeName(names[i]));
        }
        return result.toString();
    }

    private static String anonymizeName(final String name) {
        if (name.isEmpty()) {
            return name;
        }
        // "a.jar" keeps ".jar"; a name that only starts with a dot has no extension.
        final int dot = name.lastIndexOf('.');
        final String extension = dot > 0 ? name.substring(dot) : "";
        try {
            // The hash covers the whole name, extension included, with nothing added, so the same
            // name always gives the same text in every path and every run.
            final byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(sha1) + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
