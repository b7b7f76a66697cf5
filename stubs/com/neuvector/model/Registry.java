/*
 * Stand-in for the NeuVector scanner wrapper (see stubs/README.md): it scans nothing.
 */
package com.neuvector.model;

public class Registry {
    private final String url;
    private final String repository;
    private final String tag;

    public Registry(String url, String username, String password, String repository, String tag) {
        this.url = url;
        this.repository = repository;
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public String getRepository() {
        return repository;
    }

    public String getTag() {
        return tag;
    }
}
