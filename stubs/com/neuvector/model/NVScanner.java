/*
 * Stand-in for the NeuVector scanner wrapper (see stubs/README.md): it scans nothing.
 */
package com.neuvector.model;

import org.slf4j.Logger;

/**
 * Where the real wrapper finds the scanner program's image and how it runs it.
 */
public class NVScanner {

    public NVScanner(String scannerImage, String registryURL, String registryUsername, String registryPassword,
                     Logger log, String runtime, String socketMapping) {
    }
}
