package com.rallato.client.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the center, which cannot be had here (shared/rds-wire.md section 2). Over TLS it
 * answers each subscribe [33, service, active, os] with the notice of the named service, a node
 * list [34, ...] or shards [35, ...], and nothing for an unknown service; it logs the pings
 * [32, 0, n] it receives.
 */
public class CenterStub implements Closeable {
    private static final long MESSAGE_SUBSCRIBE = 33;
    private static final long MESSAGE_PING = 32;

    private final ServerSocket server;
    private final Map<String, List<Object>> notices = new ConcurrentHashMap<>();
    private final AtomicInteger pings = new AtomicInteger();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public CenterStub(int port) throws Exception {
        server = Wire.listen(port, true);
        Wire.acceptEach(server, "center-stub", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** How many pings have come in. */
    public int getPings() {
        return pings.get();
    }

    /** A service served by the nodes "host:port,host:port", each wanting secLevel and password. */
    public void addNodes(String service, int secLevel, String password, String nodes) {
        List<Object> notice = new ArrayList<>();
        notice.add(34L);
        String[] addresses = nodes.split(",");
        notice.add((long) addresses.length);
        for (String address : addresses) {
            addAddress(notice, address);
            notice.add((long) secLevel);
            notice.add(password);
        }
        notices.put(service, notice);
    }

    /**
     * A sharded service: "host:port,host:port@0-8191,9000-9100;host:port@8192-16383", shards split
     * by ';', each its nodes, '@' and its inclusive slot ranges.
     */
    public void addShards(String service, int secLevel, String password, String shards) {
        List<Object> notice = new ArrayList<>();
        notice.add(35L);
        notice.add((long) secLevel);
        notice.add(password);
        String[] specs = shards.split(";");
        notice.add((long) specs.length);
        for (String spec : specs) {
            String[] parts = spec.split("@");
            List<Object> shard = new ArrayList<>();
            String[] nodes = parts[0].split(",");
            shard.add((long) nodes.length);
            for (String node : nodes) {
                addAddress(shard, node);
            }
            String[] ranges = parts[1].split(",");
            shard.add((long) ranges.length);
            for (String range : ranges) {
                String[] ends = range.split("-");
                shard.add(Long.parseLong(ends[0].trim()));
                shard.add(Long.parseLong(ends[1].trim()));
            }
            notice.add(shard);
        }
        notices.put(service, notice);
    }

    private static void addAddress(List<Object> message, String address) {
        int colon = address.lastIndexOf(':');
        message.add(address.substring(0, colon).trim());
        message.add(Long.parseLong(address.substring(colon + 1).trim()));
    }

    /** Closes every client socket, as a center restart would; the clients subscribe again. */
    public void dropClients() throws IOException {
        for (Socket s : clients) {
            s.close();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        clients.add(socket);
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Object message;
            while ((message = Wire.read(in)) != null) {
                List<?> m = (List<?>) message;
                if (Long.valueOf(MESSAGE_SUBSCRIBE).equals(m.get(0))) {
                    String service = new String((byte[]) m.get(1), StandardCharsets.UTF_8);
                    List<Object> notice = notices.get(service);
                    System.out.println("center: " + s.getRemoteSocketAddress() + " subscribes to '" + service + "'"
                            + (notice == null ? ": unknown service" : ""));
                    if (notice != null) {
                        s.getOutputStream().write(encode(notice));
                        s.getOutputStream().flush();
                    }
                } else if (Long.valueOf(MESSAGE_PING).equals(m.get(0))) {
                    pings.incrementAndGet();
                    System.out.println("center: ping from " + s.getRemoteSocketAddress() + ", " + m.get(2) + " requests/s");
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            clients.remove(socket);
        }
    }

    /** Frames a message as util.Protocol reads it: strings raw, their byte length first. */
    static byte[] encode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(o, out);
        return out.toByteArray();
    }

    private static void encode(Object o, ByteArrayOutputStream out) {
        String head;
        byte[] text = null;
        if (o == null) {
            head = "$-1";
        } else if (o instanceof List) {
            head = "*" + ((List<?>) o).size();
        } else if (o instanceof Long) {
            head = ":" + o;
        } else {
            text = o.toString().getBytes(StandardCharsets.UTF_8);
            head = "$" + text.length;
        }
        byte[] h = (head + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(h, 0, h.length);
        if (text != null) {
            out.write(text, 0, text.length);
            out.write('\n');
        } else if (o instanceof List) {
            for (Object e : (List<?>) o) {
                encode(e, out);
            }
        }
    }
}
