package com.rallato.client.javaclient.util;

import java.nio.charset.StandardCharsets;

/**
 * Key slots as a Redis cluster computes them: CRC16 (XMODEM) of the key's UTF-8 bytes mod 16384.
 * When the key holds a non-empty {...}, only the part inside the first one is hashed.
 */
public class CRC16 {
    public static int getSlot(String key) {
        int start = key.indexOf('{');
        if (start >= 0) {
            int end = key.indexOf('}', start + 1);
            if (end > start + 1) {
                key = key.substring(start + 1, end);
            }
        }
        return crc16(key.getBytes(StandardCharsets.UTF_8)) & 0x3fff;
    }

    private static int crc16(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
