package com.rallato.client.javaclient.crypto;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * One shared TLS context with the JVM's default key and trust managers, so the standard
 * javax.net.ssl.trustStore properties decide which servers are trusted.
 */
public class ClientSSLContextFactory {
    private static SSLContext context = null;

    public static synchronized SSLContext getInstance() {
        if (context == null) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, null, null);
                context = ctx;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return context;
    }
}
