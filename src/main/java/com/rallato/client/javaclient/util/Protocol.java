/*
 * Turns nested lists, numbers and strings into line-based message bytes and reads them back.
 * encode walks a value recursively through write. read parses one head line through readLine, then
 * either recurses once per list element or reads exactly the declared number of string bytes. Both
 * directions depend on the string length being a UTF-8 byte count, not a char count.
 */
package com.rallato.client.javaclient.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages between CenterClient and the center: "*<n>\n" then n elements, ":<n>\n" for a number,
 * "$<UTF-8 byte length>\n<text>\n" for a string (not escaped) and "$-1\n" for null.
 */
public class Protocol {
    public static byte[] encode(List data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(data, bos);
        return bos.toByteArray();
    }

    private static void write(Object o, ByteArrayOutputStream bos) {
        String head;
        byte[] text = null;
        // null is tested first and sent as "$-1", which read turns back into null.
        if (o == null) {
            head = "$-1";
        } else if (o instanceof List) {
            head = "*" + ((List) o).size();
        } else if (o instanceof Long || o instanceof Integer) {
            // Only Long and Integer are sent as numbers, so 7 writes ":7\n". Any other type, such
            // as Double, goes out as a string through toString.
            head = ":" + o;
        } else {
            text = o.toString().getBytes(StandardCharsets.UTF_8);
            // A byte length: "€" is one char but writes "$3\n" followed by 3 bytes.
            head = "$" + text.length;
        }
        byte[] h = (head + "\n").getBytes(StandardCharsets.UTF_8);
        bos.write(h, 0, h.length);
        if (text != null) {
            bos.write(text, 0, text.length);
            bos.write('\n');
        } else if (o instanceof List) {
            for (Object e : (List) o) {
                write(e, bos);
            }
        }
    }

    /**
     * Blocks until one whole message has arrived: an ArrayList, a Long, a String or null.
     */
    public static Object read(PackageInputStream in) throws IOException {
        String line = readLine(in);
        // readLine throws at end of stream, so an empty line here means the head was a bare "\n".
        if (line.length() == 0) {
            throw new ProtocolErrorException("empty message head");
        }
        char type = line.charAt(0);
        long n;
        try {
            n = Long.parseLong(line.substring(1));
        } catch (NumberFormatException e) {
            throw new ProtocolErrorException("bad message head: " + line);
        }
        if (type == ':') {
            return n;
        } else if (type == '*') {
            ArrayList list = new ArrayList();
            // "*0\n" gives an empty list. Elements are read recursively, so lists nest to any
            // depth.
            for (long i = 0; i < n; i++) {
                list.add(read(in));
            }
            return list;
        } else if (type == '$') {
            // Any negative length, not just -1, yields null.
            if (n < 0) {
                return null;
            }
            byte[] text = new byte[(int) n];
            // read may return fewer bytes than asked for, so the loop runs until the array is full
            // or the stream ends.
            for (int off = 0; off < text.length; ) {
                int r = in.read(text, off, text.length - off);
                if (r < 0) {
                    throw new EOFException("end of stream");
                }
                off += r;
            }
            // The closing newline is read after the counted bytes, because the text is not escaped
            // and may itself contain '\n'.
            if (in.read() != '\n') {
                throw new ProtocolErrorException("string without line end");
            }
            return new String(text, StandardCharsets.UTF_8);
        }
        throw new ProtocolErrorException("bad message head: " + line);
    }

    private static String readLine(PackageInputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != '\n') {
            if (ch < 0) {
                throw new EOFException("end of stream");
            }
            bos.write(ch);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
