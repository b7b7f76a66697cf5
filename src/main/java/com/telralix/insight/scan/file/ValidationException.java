/*
 * Carries a schema validation failure together with its location in the source, so callers can
 * report both the line and column and the JSON path of the bad node.
 */
package com.telralix.insight.scan.file;

/**
 * A schema validation error with the line and column (each null when unknown) and the JSON path of
 * the offending node. The message leads with the location when it is known.
 */
public class ValidationException extends Exception {

    private final Integer line;
    private final Integer column;
    private final String path;

    public ValidationException(Integer line, Integer column, String path, String message, Throwable cause) {
        super(line != null ? "[line " + line + ", column " + column + "] " + message : message, cause);
        this.line = line;
        this.column = column;
        this.path = path;
    }

    public Integer getLine() {
        return line;
    }

    public Integer getColumn() {
        return column;
    }

    public String getPath() {
        return path;
    }
}
