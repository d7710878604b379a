package com.rallato.client.javaclient.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads reply lines ended by '\n'. Only '\n' ends a line: replies escape every other control char.
 */
public class LineReader implements Closeable {
    private final Reader reader;
    private final char[] buf = new char[8192];
    private int pos = 0;
    private int len = 0;

    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * One line without its '\n', or null when the stream ends before a whole line.
     */
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            if (pos >= len) {
                len = reader.read(buf, 0, buf.length);
                pos = 0;
                if (len <= 0) {
                    len = 0;
                    return null;
                }
            }
            int start = pos;
            while (pos < len && buf[pos] != '\n') {
                pos++;
            }
            line.append(buf, start, pos - start);
            if (pos < len) {
                pos++;
                return line.toString();
            }
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
