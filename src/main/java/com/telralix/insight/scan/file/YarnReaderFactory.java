/*
 * Picks the reader for a yarn.lock file. Content without the v1 header is parsed as YAML and
 * handed to YarnLockFileReaderV2, while v1 content or a failed parse falls back to
 * YarnLockFileReaderV1 on the raw lines.
 */
package com.telralix.insight.scan.file;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

class YarnReaderFactory {
    private static final Logger log = LoggerFactory.getLogger(YarnReaderFactory.class);

    static NpmManifestFileReader getInstance(final TFile file) {
        final List<String> lines = FileUtils.readLines(file);
        final String content = StringUtils.join(lines, '\n');

        // Not Lock File v1
        JsonNode jsonNode = null;
        // The v1 marker is matched anywhere in the joined text. A YAML parse error is only logged,
        // leaving jsonNode null so the v1 reader is used.
        if (!content.contains("# yarn lockfile v1")) {
            try {
                jsonNode = new ObjectMapper(new YAMLFactory()).readTree(content);
            } catch (final IOException e) {
                log.debug("Failed to process yarn.lock file as yaml.", e);
            }
        }
        if (jsonNode == null) {
            return new YarnLockFileReaderV1(lines);
        }
        return new YarnLockFileReaderV2(jsonNode);
    }
}
