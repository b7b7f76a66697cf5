/*
 * Stand-in for the NeuVector scanner wrapper (see stubs/README.md): it scans nothing.
 */
package com.neuvector.model;

public class Image {
    private final String repository;
    private final String tag;

    public Image(String repository, String tag) {
        this.repository = repository;
        this.tag = tag;
    }

    public String getRepository() {
        return repository;
    }

    public String getTag() {
        return tag;
    }
}
