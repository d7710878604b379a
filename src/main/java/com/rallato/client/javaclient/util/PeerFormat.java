/*
 * Caps strings at 200 characters: a longer string is cut to 197 characters plus "...", giving
 * exactly 200. Null and shorter strings are returned unchanged.
 */
package com.rallato.client.javaclient.util;

public class PeerFormat {
    private static final int PEER_MAX_LENGTH = 200;
    public static String shorten(final String original) {
        if(original != null && original.length() > PEER_MAX_LENGTH) {
            return original.substring(0, PEER_MAX_LENGTH - 3) + "...";
        } else {
            return original;
        }
    }
}
