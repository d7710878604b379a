package com.rallato.client.stubs;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Stand-in for the RDS data server, which cannot be had here. It reads the client's requests
 * (shared/rds-wire.md section 1), answers one line each, and hands the data work to a redis-server
 * child: table id = Redis database, one Redis connection per client connection. Index values,
 * change stamps and sdiff2/sinter2/sunion2 it keeps or computes itself.
 */
public class RdsStub implements Closeable {
    /** Answered "ok" when Redis did something (OK, or a number above 0), else "error 1". */
    private static final Set<String> BOOLEAN = words("set setnx setex psetex upd del exists expire expireat"
            + " pexpire pexpireat persist ltrim lset hmset");
    /** Commands that give no key a new change stamp. */
    private static final Set<String> READ_ONLY = words("type exists get substr keys strlen pttl ttl scan lrange"
            + " lcount lindex smembers sismember scard sdiff sinter sunion srandmember sscan hget hgetall hkeys hvals"
            + " hlen hexists hscan zcard zcount zlexcount zrange zrevrange zrangebylex zrangebyscore zrevrangebyscore"
            + " zrank zrevrank zscore zscan sort eval evalsha script");
    /** get1, get1&2key0, del1&2&3 ...: index queries and deletes. */
    private static final Pattern INDEX_COMMAND = Pattern.compile("(get|del)(\\d+(?:&\\d+)*)(?:key(\\d+))?");

    private final String password;
    private final RedisProcess redis;
    private final ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /** table -> key -> its index values, in key order. */
    private final Map<Integer, ConcurrentSkipListMap<String, List<String>>> indexes = new ConcurrentHashMap<>();
    /** "table key" -> change stamp. */
    private final Map<String, Long> stamps = new ConcurrentHashMap<>();
    private final AtomicLong lastStamp = new AtomicLong();

    /** Listens on the loopback port (0: any free one); password null: no auth needed. */
    public RdsStub(int port, String password, boolean ssl, String redisServer) throws Exception {
        this.password = password;
        this.redis = new RedisProcess(redisServer);
        try {
            this.server = Wire.listen(port, ssl);
        } catch (Exception e) {
            redis.close();
            throw e;
        }
        Wire.acceptEach(server, "rds-stub", this::serve);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes every client socket, as a server dropping its connections would. */
    public void dropClients() {
        for (Socket s : clients) {
            closeQuietly(s);
        }
    }

    @Override
    public void close() {
        closeQuietly(server);
        dropClients();
        redis.close();
    }

    private void serve(Socket socket) {
        clients.add(socket);
        try (Jedis jedis = redis.connect()) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int[] db = {0};
            boolean authed = password == null;
            Object request;
            while ((request = Wire.read(in)) != null) {
                List<?> req = (List<?>) request;
                if (req.size() > 0 && "auth".equals(string(req.get(0)))) {
                    // the password is sent as it is, not escaped; a right one gets no reply
                    Object pass = req.size() > 1 ? req.get(1) : null;
                    authed = password == null
                            || pass instanceof byte[] && password.equals(new String((byte[]) pass, StandardCharsets.UTF_8));
                    if (authed) {
                        continue;
                    }
                }
                if (!authed) {
                    out.write("error auth\n".getBytes(StandardCharsets.UTF_8));
                    break;
                }
                String reply = req.get(0) instanceof Long ? data(jedis, db, req) : bare(jedis, db, req);
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            // the client went away or sent what cannot be read: drop it
        } finally {
            clients.remove(socket);
            closeQuietly(socket);
        }
    }

    /** heartbeat, idle, truncate and truncateAll: one reply line without id. */
    private String bare(Jedis jedis, int[] db, List<?> cmd) {
        String name = string(cmd.get(0));
        try {
            if ("heartbeat".equals(name)) {
                return "hb";
            } else if ("idle".equals(name)) {
                return "ok";
            } else if ("truncate".equals(name)) {
                for (int i = 1; i < cmd.size(); i++) {
                    int table = Integer.parseInt(string(cmd.get(i)));
                    select(jedis, db, table);
                    jedis.flushDB();
                    indexes.remove(table);
                }
                return "ok";
            } else if ("truncateAll".equals(name)) {
                jedis.flushAll();
                indexes.clear();
                return "ok";
            }
            return "error unknown command " + Wire.token(name);
        } catch (Exception e) {
            return "error " + Wire.token(String.valueOf(e.getMessage()));
        }
    }

    /** [id, name, table, key?, values?, indexes?] -> "id ok tokens", "id error 1" or "id error 2 message". */
    private String data(Jedis jedis, int[] db, List<?> req) {
        long id = (Long) req.get(0);
        try {
            String name = string(req.get(1));
            int table = ((Long) req.get(2)).intValue();
            int pos = 3;
            String key = req.size() > pos && !(req.get(pos) instanceof List) ? string(req.get(pos++)) : null;
            List<String> values = req.size() > pos ? strings(req.get(pos++)) : new ArrayList<String>();
            List<String> idx = req.size() > pos ? strings(req.get(pos)) : null;
            select(jedis, db, table);
            List<String> result = execute(jedis, table, name, key, values, idx);
            if (result == null) {
                return id + " error 1";
            }
            StringBuilder buf = new StringBuilder().append(id).append(" ok");
            for (String v : result) {
                buf.append(' ').append(Wire.token(v));
            }
            return buf.toString();
        } catch (Exception e) {
            return id + " error 2 " + Wire.token(String.valueOf(e.getMessage()));
        }
    }

    /** The result values, or null for "not found / false". */
    private List<String> execute(Jedis jedis, int table, String name, String key, List<String> values,
            List<String> idx) {
        Matcher index = INDEX_COMMAND.matcher(name);
        if (index.matches()) {
            return indexCommand(jedis, table, index, key, values);
        } else if ("getchg".equals(name)) {
            return getchg(jedis, table, key, values);
        } else if (name.matches("s(diff|inter|union)2")) {
            // the given values first, in their order, against the members of key
            Set<String> result = new LinkedHashSet<>(values);
            Set<String> members = jedis.smembers(key);
            if (name.startsWith("sdiff")) {
                result.removeAll(members);
            } else if (name.startsWith("sinter")) {
                result.retainAll(members);
            } else {
                result.addAll(members);
            }
            return new ArrayList<>(result);
        }
        String command = name;
        List<String> args = new ArrayList<>(values);
        if ("upd".equals(name)) {
            command = "set";
            args.add("XX");
        } else if ("incr".equals(name) || "decr".equals(name)) {
            command = name + "by";
        } else if ("substr".equals(name)) {
            command = "getrange";
        } else if ("lcount".equals(name)) {
            command = "llen";
        } else if ("lrange".equals(name) && args.isEmpty()) {
            args.addAll(Arrays.asList("0", "-1"));
        } else if ("zrevrangebyscore".equals(name)) {
            Collections.swap(args, 0, 1);
        } else if ("zinterstore".equals(name)) {
            args.add(0, Integer.toString(args.size()));
        } else if ("scan".equals(name) && args.isEmpty()) {
            args.add("0");
        }
        if (key != null) {
            args.add(0, key);
        }
        final byte[] raw = SafeEncoder.encode(command);
        Object reply = jedis.sendCommand(() -> raw, args.toArray(new String[0]));
        boolean done = reply instanceof Long ? (Long) reply > 0 : reply != null;
        // getset of a new key writes it though the old value is null; lpushx/rpushx of none write nothing
        boolean wrote = done || "getset".equals(name)
                || reply != null && !BOOLEAN.contains(name) && !name.endsWith("pushx");
        if ("sort".equals(name) && values.size() > 1 && "STORE".equalsIgnoreCase(values.get(values.size() - 2))) {
            stamp(table, values.get(values.size() - 1));
        }
        if (key != null && wrote && !READ_ONLY.contains(name)) {
            stamp(table, key);
            if ("rpoplpush".equals(name) || "smove".equals(name)) {
                stamp(table, values.get(0));
            }
            if (idx != null) {
                tableIndex(table).put(key, idx);
            } else if ("del".equals(name)) {
                tableIndex(table).remove(key);
            }
        }
        if (!done && BOOLEAN.contains(name) || reply == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        if (!BOOLEAN.contains(name)) {
            flatten(reply, result);
        }
        return result;
    }

    /** A new value since the given stamp: [stamp, value]; none: a single null. */
    private List<String> getchg(Jedis jedis, int table, String key, List<String> values) {
        Long stamp = stamps.get(table + " " + key);
        long seen = values.isEmpty() ? 0 : Long.parseLong(values.get(0));
        if (stamp == null || stamp <= seen) {
            return Collections.singletonList(null);
        }
        return Arrays.asList(stamp.toString(), stringValue(jedis, key));
    }

    /**
     * A key matches when its index n starts with the n-th given value, for every index named.
     * get...: the matching keys' string values; get...key<c>: their column c (0: the key itself);
     * del...: deletes them.
     */
    private List<String> indexCommand(Jedis jedis, int table, Matcher m, String key, List<String> values) {
        String[] which = m.group(2).split("&");
        List<String> wanted = new ArrayList<>();
        wanted.add(key);
        wanted.addAll(values);
        ConcurrentSkipListMap<String, List<String>> records = tableIndex(table);
        List<String> result = new ArrayList<>();
        boolean delete = "del".equals(m.group(1));
        for (Map.Entry<String, List<String>> e : records.entrySet()) {
            boolean match = true;
            for (int i = 0; i < which.length && match; i++) {
                String have = column(e, Integer.parseInt(which[i]));
                String want = i < wanted.size() ? wanted.get(i) : null;
                match = have != null && want != null && have.startsWith(want);
            }
            if (!match) {
                continue;
            }
            if (delete) {
                jedis.del(e.getKey());
                records.remove(e.getKey());
                stamp(table, e.getKey());
                result.add(e.getKey());
            } else {
                result.add(m.group(3) == null ? stringValue(jedis, e.getKey()) : column(e, Integer.parseInt(m.group(3))));
            }
        }
        return delete ? (result.isEmpty() ? null : new ArrayList<String>()) : result;
    }

    private static String column(Map.Entry<String, List<String>> record, int n) {
        return n == 0 ? record.getKey() : n <= record.getValue().size() ? record.getValue().get(n - 1) : null;
    }

    private ConcurrentSkipListMap<String, List<String>> tableIndex(int table) {
        return indexes.computeIfAbsent(table, t -> new ConcurrentSkipListMap<>());
    }

    /** A stamp that only grows, across restarts too. */
    private void stamp(int table, String key) {
        stamps.put(table + " " + key, lastStamp.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1)));
    }

    private static String stringValue(Jedis jedis, String key) {
        try {
            return jedis.get(key);
        } catch (JedisDataException e) {
            return null; // not a string
        }
    }

    private static void select(Jedis jedis, int[] db, int table) {
        if (db[0] != table) {
            jedis.select(table);
            db[0] = table;
        }
    }

    private static void flatten(Object o, List<String> out) {
        if (o instanceof List) {
            for (Object e : (List<?>) o) {
                flatten(e, out);
            }
        } else if (o instanceof byte[]) {
            out.add(SafeEncoder.encode((byte[]) o));
        } else {
            out.add(o == null ? null : o.toString());
        }
    }

    private static String string(Object o) {
        return o instanceof byte[] ? Wire.unescape((byte[]) o) : o == null ? null : o.toString();
    }

    private static List<String> strings(Object o) {
        List<String> list = new ArrayList<>();
        for (Object e : (List<?>) o) {
            list.add(string(e));
        }
        return list;
    }

    private static Set<String> words(String s) {
        return new HashSet<>(Arrays.asList(s.split(" ")));
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
