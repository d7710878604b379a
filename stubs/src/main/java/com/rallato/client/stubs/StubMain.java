package com.rallato.client.stubs;

/**
 * Starts a stand-in (the RDS data server and center cannot be had here):
 * rds [--port 6200] [--password P] [--ssl] [--redis-server PATH].
 */
public class StubMain {
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !"rds".equals(args[0])) {
            usage();
            return;
        }
        int port = 6200;
        String password = null;
        boolean ssl = false;
        String redisServer = "redis-server";
        for (int i = 1; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--password".equals(args[i]) && i + 1 < args.length) {
                password = args[++i];
            } else if ("--ssl".equals(args[i])) {
                ssl = true;
            } else if ("--redis-server".equals(args[i]) && i + 1 < args.length) {
                redisServer = args[++i];
            } else {
                usage();
                return;
            }
        }
        RdsStub stub = new RdsStub(port, password, ssl, redisServer);
        System.out.println("rds stand-in listening on 127.0.0.1:" + stub.getPort() + (ssl ? " (TLS)" : "")
                + (password != null ? " with a password" : ""));
        Thread.currentThread().join();
    }

    private static void usage() {
        System.out.println("usage: java -jar rds-stubs-1.0.0.jar rds [--port 6200] [--password P] [--ssl]"
                + " [--redis-server PATH]");
    }
}
