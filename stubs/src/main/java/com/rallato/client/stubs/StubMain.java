package com.rallato.client.stubs;

/**
 * Starts a stand-in (the RDS data server and center cannot be had here):
 * rds [--port 6200] [--password P] [--ssl] [--redis-server PATH], or
 * center [--port 6300] [--secure N] [--password P] (--nodes NAME=SPEC | --shards NAME=SPEC)...
 */
public class StubMain {
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "center".equals(args[0])) {
            center(args);
            return;
        } else if (args.length == 0 || !"rds".equals(args[0])) {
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

    /** Services given after --secure/--password take those for their nodes. */
    private static void center(String[] args) throws Exception {
        int port = 6300;
        for (int i = 1; i + 1 < args.length; i++) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        CenterStub center = new CenterStub(port);
        int secure = 0;
        String password = null;
        for (int i = 1; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            int eq = value != null ? value.indexOf('=') : -1;
            if ("--port".equals(args[i]) && value != null) {
                continue;
            } else if ("--secure".equals(args[i]) && value != null) {
                secure = Integer.parseInt(value);
            } else if ("--password".equals(args[i]) && value != null) {
                password = value;
            } else if ("--nodes".equals(args[i]) && eq > 0) {
                center.addNodes(value.substring(0, eq), secure, password, value.substring(eq + 1));
            } else if ("--shards".equals(args[i]) && eq > 0) {
                center.addShards(value.substring(0, eq), secure, password, value.substring(eq + 1));
            } else {
                center.close();
                usage();
                return;
            }
        }
        System.out.println("center stand-in listening on 127.0.0.1:" + center.getPort() + " (TLS)");
        Thread.currentThread().join();
    }

    private static void usage() {
        System.out.println("usage: java -jar rds-stubs-1.0.0.jar rds [--port 6200] [--password P] [--ssl]"
                + " [--redis-server PATH]");
        System.out.println("       java -jar rds-stubs-1.0.0.jar center [--port 6300] [--secure N] [--password P]"
                + " (--nodes NAME=host:port,... | --shards NAME=host:port,...@0-8191;host:port@8192-16383)...");
    }
}
