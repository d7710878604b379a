/*
 * Builds an RdsClient from RdsProperties and hands out its connections. It also offers Base64 Java
 * serialization and fastjson helpers that match Serializer's. If center.hosts yields at least one
 * host:port, a CenterClient is built. Otherwise, if the top-level hosts do, a PooledClient is
 * built; if neither does, construction fails.
 */
package com.rallato.client.springboot;

import com.rallato.client.dependencies.com.alibaba.fastjson.JSON;
import com.rallato.client.javaclient.CenterClient;
import com.rallato.client.javaclient.Connection;
import com.rallato.client.javaclient.PooledClient;
import com.rallato.client.javaclient.RdsClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;

public class RdsTemplete {

    /**
     * These static JSON helpers do the same as the instance methods serializeJson and
     * deserializeJson.
     */
    public static String jsonSerialize(final Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T jsonDeserialize(final String json, final Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    private final RdsClient client;

    public RdsTemplete(final RdsProperties properties){
        InetSocketAddress[] hosts = null;
        final RdsProperties.Pool pool = properties.getPool();
        final RdsProperties.Center center = properties.getCenter();
        // center.hosts wins even when top-level hosts are also set. A null hosts value makes
        // getAddresses return null, so the next option is tried.
        if( (hosts = getAddresses(center.getHosts())) != null ){
            client = new CenterClient(center.getService(), center.getActive(), pool.getCore(), pool.getMax(), hosts);
        } else if( (hosts = getAddresses(properties.getHosts())) != null ){
            final int secure = properties.getSecure();
            // secure is a bit mask: bit 0x1 sets the first flag and bit 0x2 the second. For
            // example, 3 sets both and 2 sets only the second.
            client = new PooledClient(pool.getCore(), pool.getMax(), (secure&0x1) != 0, (secure&0x2) != 0, properties.getPassword(), hosts);
        } else {
            throw new IllegalArgumentException("The expected format of hosts is 'host:port', but obtain center.hosts="+center.getHosts()+", hosts="+properties.getHosts());
        }
    }

    public Connection getConnection() throws IOException {
        return client != null ? client.getConnection() : null;
    }

    /**
     * Only the static type is narrowed to Serializable; a nested field that is not serializable
     * still gives IllegalArgumentException. Other IO failures return the string "null".
     */
    public String serialize(final Serializable o) {
        byte[] ret = null;
        try (
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
        ) {
            oos.writeObject(o);
            ret = bos.toByteArray();
        } catch (final NotSerializableException nse) {
            throw new IllegalArgumentException(nse);
        } catch (final IOException e) {
        }
        if(ret != null && ret.length > 0){
            return Base64.getEncoder().encodeToString(ret);
        }
        return "null";
    }

    /**
     * Returns null for null input, bad Base64, zero decoded bytes, or a failed read.
     */
    public Object deserialize(final String data) {
        Object o = null;
        byte[] bytes = null;
        if (data != null) {
            try {
                bytes = Base64.getDecoder().decode(data);
            } catch (final Exception e) {
            }
            if(bytes != null && bytes.length > 0){
                try (
                    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                ) {
                    o = ois.readObject();
                } catch (final Exception e1) {
                }
            }
        }
        return o;
    }

    public String serializeJson(final Object o) {
        return JSON.toJSONString(o);
    }

    public <T> T deserializeJson(final String json, final Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * Parses a comma-separated "host:port" list and returns null instead of an empty array when no
     * entry is valid. Null input is caught and also gives null.
     */
    private InetSocketAddress[] getAddresses(final String addrs) {
        final ArrayList<InetSocketAddress> list = new ArrayList<InetSocketAddress>();
        try {
            // The split removes spaces and tabs around each comma, and trim handles the two ends.
            final String[] adds = addrs.trim().split("[ \t]*,[ \t]*");
            for (final String add : adds) {
                try {
                    // Splitting on the last colon lets the host contain colons, so "::1:6379"
                    // gives host "::1" and port 6379. Entries with no colon, a leading colon, or a
                    // bad or out-of-range port are silently dropped: "a:1, b ,c:x,d:2" keeps only
                    // a:1 and d:2.
                    final int idx = add.lastIndexOf(":");
                    if (idx > 0) {
                        final String host = add.substring(0, idx);
                        final int port = Integer.parseInt(add.substring(idx + 1));
                        list.add(new InetSocketAddress(host, port));
                    }
                } catch (final Exception e) {
                }
            }
        } catch (final Exception e) {
        }
        return list.size() > 0 ? list.toArray(new InetSocketAddress[0]) : null;
    }
}
