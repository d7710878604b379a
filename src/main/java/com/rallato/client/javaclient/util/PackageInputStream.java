package com.rallato.client.javaclient.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The buffered stream that Protocol.read takes its messages from.
 */
public class PackageInputStream extends BufferedInputStream {
    public PackageInputStream(InputStream in) {
        super(in);
    }
}
