package com.rallato.client.stubs;

import java.io.Closeable;
import java.io.File;
import java.net.ServerSocket;

import redis.clients.jedis.Jedis;

/**
 * Part of the data-server stand-in: a redis-server child process on a free loopback port, without
 * persistence, with enough databases for the table ids. It is stopped by close() or at JVM exit.
 */
public class RedisProcess implements Closeable {
    static final int DATABASES = 256;

    private final Process process;
    private final int port;

    public RedisProcess(String executable) throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        process = new ProcessBuilder(executable, "--port", Integer.toString(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no", "--databases", Integer.toString(DATABASES))
                .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; ; i++) {
            try (Jedis jedis = connect()) {
                jedis.ping();
                return;
            } catch (Exception e) {
                if (i > 100 || !process.isAlive()) {
                    process.destroy();
                    throw new IllegalStateException("redis-server did not start: " + e);
                }
                Thread.sleep(50);
            }
        }
    }

    public Jedis connect() {
        return new Jedis("127.0.0.1", port);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
