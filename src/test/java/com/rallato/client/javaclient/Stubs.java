package com.rallato.client.javaclient;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.rallato.client.stubs.RdsStub;

/**
 * Data-server stand-ins shared by the tests of one JVM: plain, with PASSWORD, and TLS.
 */
public final class Stubs {
    public static final String PASSWORD = "s3cret pw";
    private static RdsStub plain, secured, tls;

    public static synchronized RdsStub plain() throws Exception {
        if (plain == null) {
            plain = new RdsStub(0, null, false, "redis-server");
        }
        return plain;
    }

    public static synchronized RdsStub secured() throws Exception {
        if (secured == null) {
            secured = new RdsStub(0, PASSWORD, false, "redis-server");
        }
        return secured;
    }

    public static synchronized RdsStub tls() throws Exception {
        if (tls == null) {
            tls = new RdsStub(0, null, true, "redis-server");
        }
        return tls;
    }

    static InetSocketAddress address(RdsStub stub) {
        return new InetSocketAddress("127.0.0.1", stub.getPort());
    }

    /** A loopback address where nothing listens. */
    static InetSocketAddress closedAddress() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return new InetSocketAddress("127.0.0.1", s.getLocalPort());
        }
    }

    /** A connection to the plain stand-in on its own, emptied table. */
    static ConnectionImp connection(int table) throws Exception {
        ConnectionImp conn = new Client(false, false, null, address(plain())).getConnection();
        conn.select(table);
        conn.truncate();
        return conn;
    }
}
