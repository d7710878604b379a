package com.rallato.client.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in helpers (the RDS server and center cannot be had here): the framing both stand-ins read,
 * the data server's escaping, and their loopback server sockets, plain or TLS with stubs.jks.
 */
public class Wire {
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    /**
     * One framed element: an ArrayList, a Long, a byte[] (the string's bytes as sent) or null;
     * null too at the end of the stream before a new element.
     */
    public static Object read(InputStream in) throws IOException {
        String head = readLine(in);
        if (head == null) {
            return null;
        }
        long n = Long.parseLong(head.substring(1));
        switch (head.charAt(0)) {
        case ':':
            return n;
        case '*':
            List<Object> list = new ArrayList<Object>();
            for (long i = 0; i < n; i++) {
                list.add(read(in));
            }
            return list;
        case '$':
            if (n < 0) {
                return null;
            }
            byte[] text = new byte[(int) n];
            for (int off = 0; off < text.length; ) {
                int r = in.read(text, off, text.length - off);
                if (r < 0) {
                    throw new EOFException();
                }
                off += r;
            }
            if (in.read() != '\n') {
                throw new IOException("string without line end");
            }
            return text;
        default:
            throw new IOException("bad element head: " + head);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != '\n') {
            if (ch < 0) {
                if (bos.size() == 0) {
                    return null;
                }
                throw new EOFException();
            }
            bos.write(ch);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Undoes the client's escaping: \r \n \b \t \f, \xHH as a byte, any other char for itself. */
    public static String unescape(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
        for (int i = 0; i < raw.length; i++) {
            int b = raw[i];
            if (b == '\\' && i + 1 < raw.length) {
                b = raw[++i];
                if (b == 'r') {
                    b = '\r';
                } else if (b == 'n') {
                    b = '\n';
                } else if (b == 'b') {
                    b = '\b';
                } else if (b == 't') {
                    b = '\t';
                } else if (b == 'f') {
                    b = '\f';
                } else if (b == 'x' && i + 2 < raw.length) {
                    b = Integer.parseInt(new String(raw, i + 1, 2, StandardCharsets.US_ASCII), 16);
                    i += 2;
                }
            }
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A reply token: "" for an empty string, nothing for null, else the value escaped. */
    public static String token(String value) {
        if (value == null) {
            return "";
        } else if (value.isEmpty()) {
            return "\"\"";
        }
        StringBuilder buf = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);
            String esc = cp == '\b' ? "b" : cp == '\t' ? "t" : cp == '\n' ? "n" : cp == '\f' ? "f" : cp == '\r' ? "r" : null;
            if (esc != null) {
                buf.append('\\').append(esc);
            } else if (cp == '/' || cp == '\\' || cp == ' ' || cp == '"') {
                buf.append('\\').append((char) cp);
            } else if (cp < 32 || cp == 127 || cp > 0xffff) {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    buf.append(String.format("\\x%02x", b & 0xff));
                }
            } else {
                buf.append((char) cp);
            }
        }
        return buf.toString();
    }

    /** A server socket on the loopback address; TLS with the shipped self-signed stubs.jks. */
    public static ServerSocket listen(int port, boolean ssl) throws Exception {
        if (!ssl) {
            return new ServerSocket(port, 100, InetAddress.getLoopbackAddress());
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(Wire.class.getResourceAsStream("/stubs.jks"), STORE_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory().createServerSocket(port, 100, InetAddress.getLoopbackAddress());
    }

    /** Accepts on a daemon thread until the server socket closes; each client gets its own. */
    public static void acceptEach(ServerSocket server, String name, Consumer<Socket> serve) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve.accept(socket), name + "-client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, name + "-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }
}
