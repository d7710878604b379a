/*
 * Implements the key-value Connection interface on top of a CenterClient. Each keyed call borrows
 * a connection from the client for its key, runs the same call on it, and closes that connection
 * in a finally block, so no connection outlives a single call. Calls over several keys are broken
 * into per-key calls, or chained across connections by passing member arrays from one set
 * operation to the next. Calls that name no key either go to the client as a whole, go to every
 * pool in turn, or throw. The only state is the shared client, which also holds the table id set
 * by select.
 */
package com.rallato.client.javaclient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class CenterConnection implements Connection {
  /**
   * Set once in the constructor and shared by every method. It supplies per-key connections, the
   * pool array, the publisher and the peer address, and it stores the table id from select instead
   * of any single connection holding it.
   */
  private final CenterClient Client;

  public CenterConnection(CenterClient client) {
    this.Client = client;
  }

  /**
   * Returns true without touching the client or any connection, so the result says nothing about
   * whether a server can be reached.
   */
  public boolean heartbeat() {
    return true;
  }

  /**
   * Does nothing, because this object keeps no connection of its own; each borrowed connection is
   * closed inside the method that borrowed it.
   */
  @Override
  public void close() {
  }

  @Override
  public void select(int index) {
    // The index is handed to the shared client rather than to a connection, so it is not tied to
    // any one borrowed connection and sits on the same client that later calls borrow from.
    Client.setTableId(index);
  }

  @Override
  public boolean truncate(int... indexes) throws IOException {
    // Truncation names no key, so both truncate forms are passed whole to the client instead of
    // being routed through a per-key connection.
    return Client.truncate(indexes);
  }

  @Override
  public void truncateAll() throws IOException {
    Client.truncateAll();
  }

  @Override
  public String type(String key) throws IOException {
    // Pattern used by most methods below: getConnection sits outside the try, so if borrowing
    // fails there is nothing to close and the exception goes straight to the caller; once
    // borrowed, the finally returns the connection even when the call on it throws.
    Connection conn = Client.getConnection(key);
    try {
      return conn.type(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean set(String k, String v, String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.set(k, v, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean set(String k, String v, boolean nx, boolean xx, long px,
      String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.set(k, v, nx, xx, px, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public Boolean[] mset(String ks[], String[] vs,
      String[]... indexes) throws IOException {
    // Rules: keys must be non-null and non-empty, and values must match them one for one, or an
    // IOException is thrown before any write is made.
    if (ks == null || ks.length == 0) {
      throw new IOException("null keys");
    } else if (vs == null || vs.length != ks.length) {
      throw new IOException("invalid value");
    }
    Boolean[] ret = new Boolean[ks.length];
    for (int i = 0; i < ks.length; i++) {
      String k = ks[i];
      String v = vs[i];
      String[] idx = null;
      // The per-key index arrays are optional and may be shorter than the keys. For example, with
      // three keys and one index array, key 0 gets indexes[0] while keys 1 and 2 get null.
      if (indexes != null && i < indexes.length) {
        idx = indexes[i];
      }
      // Each pair goes through this.set, so each key is routed to its own connection. If the set
      // for key i throws, the exception leaves mset, and keys before i stay written with no
      // partial result array returned.
      ret[i] = this.set(k, v, idx);
    }
    return ret;
  }

  @Override
  public boolean setnx(String k, String v, String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.setnx(k, v, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public String getset(String k, String v, String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.getset(k, v, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public long append(String k, String v, String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.append(k, v, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean setex(String k, int secs, String v, String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.setex(k, secs, v, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean psetex(String k, long msecs, String v, String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.psetex(k, msecs, v, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean upd(String k, String v, String... indexes) throws IOException {
    Connection conn = Client.getConnection(k);
    try {
      return conn.upd(k, v, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean del(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.del(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public Boolean[] mdel(String... keys) throws IOException {
    // A null or empty key list is rejected; otherwise each key is deleted through this.del on its
    // own connection. An exception on key i ends the loop with earlier keys already deleted.
    if (keys == null || keys.length == 0) {
      throw new IOException("null key");
    }
    Boolean[] ret = new Boolean[keys.length];
    for (int i = 0; i < keys.length; i++) {
      ret[i] = this.del(keys[i]);
    }
    return ret;
  }

  @Override
  public boolean dels(int index, String k) throws IOException {
    // All three dels overloads throw the unchecked UnsupportedOperationException, so a caller that
    // catches only IOException will not catch them.
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public boolean dels(int index, String k, int index2, String k2) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public boolean dels(int index, String k, int index2, String k2, int index3, String k3) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public boolean exists(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.exists(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String get(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.get(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String getchg(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.getchg(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String substr(String key, int start, int end) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.substr(key, start, end);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] mget(String... keys) throws IOException {
    // Each key borrows its own connection in turn. Any exception from get is turned into null for
    // that slot, so null marks both a missing value and a failed read. A failure in getConnection
    // is outside the try and ends the whole call.
    String[] ret = new String[keys.length];
    for (int i = 0; i < keys.length; i++) {
      Connection conn = Client.getConnection(keys[i]);
      try {
        ret[i] = conn.get(keys[i]);
      } catch (Exception er) {
        ret[i] = null;
      } finally {
        conn.close();
      }
    }
    return ret;
  }

  @Override
  public String[] keys(String wildcard) throws IOException {
    // Lookups that are not routed by one key throw the unchecked UnsupportedOperationException;
    // the same holds for the gets and getKeys overloads below.
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] gets(int index, String v) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] getKeys(int col, int index, String v) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] gets(int index, String v, int index2, String v2) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] getKeys(int col, int index1, String v1, int index2, String v2) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] gets(int index, String v, int index2, String v2, int index3, String v3) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] getKeys(int col, int index1, String v1, int index2, String v2, int index3, String v3) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public long strlen(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.strlen(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public long pttl(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.pttl(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public long ttl(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.ttl(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean expire(String key, int duration) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.expire(key, duration);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean expireat(String key, int timestamp) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.expireat(key, timestamp);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean pexpire(String key, long duration) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.pexpire(key, duration);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean pexpireAt(String key, long duration) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.pexpireAt(key, duration);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean persist(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.persist(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean[] pexs(long duration, String... keys) throws IOException {
    // Works like mget: one connection per key, with any exception mapped to false in that slot.
    // For example, with keys [a, b] where b's pexpire throws, the result is [result for a, false].
    boolean[] ret = new boolean[keys.length];
    for (int i = 0; i < keys.length; i++) {
      Connection conn = Client.getConnection(keys[i]);
      try {
        ret[i] = conn.pexpire(keys[i], duration);
      } catch (Exception er) {
        ret[i] = false;
      } finally {
        conn.close();
      }
    }
    return ret;
  }

  @Override
  public long incr(String key) throws IOException {
    // Delegates to the two-argument form with a step of 1, so routing lives in one place.
    return this.incr(key, 1);
  }

  @Override
  public long incr(String key, int incr) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.incr(key, incr);
    } finally {
      conn.close();
    }
  }

  @Override
  public String incrByFloat(String key, double incr) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.incrByFloat(key, incr);
    } finally {
      conn.close();
    }
  }

  @Override
  public long decr(String key) throws IOException {
    // Same as incr: a step of 1 through the two-argument decr.
    return this.decr(key, 1);
  }

  @Override
  public long decr(String key, int incr) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.decr(key, incr);
    } finally {
      conn.close();
    }
  }

  @Override
  public long lpush(String key, String subvalue, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lpush(key, subvalue, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public long lpushx(String key, String subvalue, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lpushx(key, subvalue, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public long rpush(String key, String subvalue, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.rpush(key, subvalue, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public long rpushx(String key, String subvalue, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.rpushx(key, subvalue, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public String lpop(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lpop(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String rpop(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.rpop(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean ltrim(String key, int start, int stop) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.ltrim(key, start, stop);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean lset(String key, int idx, String subv) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lset(key, idx, subv);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] lrange(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lrange(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] lrange(String key, int start, int stop) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lrange(key, start, stop);
    } finally {
      conn.close();
    }
  }

  @Override
  public long llen(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.llen(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public long sadd(String key, String subvalue, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.sadd(key, subvalue, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public long srem(String key, String subvalue) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.srem(key, subvalue);
    } finally {
      conn.close();
    }
  }

  @Override
  public String spop(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.spop(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] smembers(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.smembers(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean sismember(String key, String subvalue) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.sismember(key, subvalue);
    } finally {
      conn.close();
    }
  }

  @Override
  public long scard(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.scard(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] sdiff(String key1, String key2) throws IOException {
    // Rules: a null key1 throws an IOException, while a null key2 makes the result key1's members
    // unchanged.
    if (key1 == null) {
      throw new IOException("null key");
    }
    // key1's members are read on the connection chosen for key1, then sdiff2 runs against key2 on
    // the connection chosen for key2, as in the array form of sdiff.
    Connection conn = Client.getConnection(key1);
    try {
      String[] rets = conn.smembers(key1);
      if (key2 != null) {
          // The key1 connection is closed before the key2 connection is borrowed, so at most one
          // connection is held at a time.
          conn.close();
          // Clearing conn before borrowing for key2 means that if getConnection(key2) throws, the
          // finally block does not close the key1 connection a second time.
          conn = null;
          conn = Client.getConnection(key2);
          rets = conn.sdiff2(key2, rets);
      }
      return rets;
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public String[] sdiff2(String key1, String... subvalues) throws IOException {
    // The checks run before any borrowing. An empty subvalues array returns a new empty array
    // without contacting a connection, while a null array throws.
    if (key1 == null) {
      throw new IOException("null key");
    } else if (subvalues == null) {
      throw new IOException("null key2");
    } else if (subvalues.length == 0) {
      return new String[0];
    }
    Connection conn = Client.getConnection(key1);
    try {
      return conn.sdiff2(key1, subvalues);
    } finally {
      conn.close();
    }
  }

  @Override
  public long sdiffStore(String desc, String key1, String key2, String... idx) throws IOException {
    // The store forms of sdiff, sinter and sunion throw the unchecked
    // UnsupportedOperationException without borrowing any connection.
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] sinter(String key1, String key2) throws IOException {
    // Same shape as sdiff: key1's members are read on key1's connection and then passed to sinter2
    // on key2's connection. The difference is that when key2 is null the result is an empty array,
    // not key1's members.
    if (key1 == null) {
      throw new IOException("null key");
    }
    Connection conn = Client.getConnection(key1);
    try {
      String[] rets = conn.smembers(key1);
      if (key2 != null) {
          conn.close();
          // Cleared for the same reason as in sdiff, so that a failed borrow for key2 leaves the
          // finally with nothing to close.
          conn = null;
          conn = Client.getConnection(key2);
          rets = conn.sinter2(key2, rets);
          // Returning inside the try still runs the finally, which closes the key2 connection.
          return rets;
      }

    } finally {
      if (conn != null) {
        conn.close();
      }
    }
      // Reached only when key2 is null, after the key1 connection has been closed.
      return new String[0];
  }

  @Override
  public String[] sinter2(String key1, String... subvalues) throws IOException {
    // Same checks as sdiff2, including the empty-array result for empty subvalues without
    // borrowing.
    if (key1 == null) {
      throw new IOException("null key");
    } else if (subvalues == null) {
      throw new IOException("null key2");
    } else if (subvalues.length == 0) {
      return new String[0];
    }
    Connection conn = Client.getConnection(key1);
    try {
      return conn.sinter2(key1, subvalues);
    } finally {
      conn.close();
    }
  }

  @Override
  public long sinterStore(String desc, String key1, String key2, String... idx) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public String[] sunion(String key1, String key2) throws IOException {
    if (key1 == null) {
      throw new IOException("null key");
    }
    // As in sdiff, key2 is read over the connection chosen for key2.
    Connection conn = Client.getConnection(key1);
    try {
      String[] rets = conn.smembers(key1);
      if (key2 != null) {
          conn.close();
          conn = null;
          conn = Client.getConnection(key2);
          rets = conn.sunion2(key2, rets);
      }
      return rets;
    } finally {
      if (conn != null) {
        conn.close();
      }
    }
  }

  @Override
  public String[] sunion2(String key1, String... subvalues) throws IOException {
    // Unlike sdiff2 and sinter2, an empty subvalues array is not short-circuited here; it is
    // passed to the connection like any other.
    if (key1 == null) {
      throw new IOException("null key");
    } else if (subvalues == null) {
      throw new IOException("null key2");
    }
    Connection conn = Client.getConnection(key1);
    try {
      return conn.sunion2(key1, subvalues);
    } finally {
      conn.close();
    }
  }

  @Override
  public long sunionStore(String desc, String key1, String key2, String... idx) throws IOException {
    throw new UnsupportedOperationException("unsupport in cluster");
  }

  @Override
  public long hset(String key, String subk, String subv, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hset(key, subk, subv, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public long hsetnx(String key, String subk, String subv, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hsetnx(key, subk, subv, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean hmset(String key, Map<String, String> hash, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hmset(key, hash, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public String hget(String key, String sub_key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hget(key, sub_key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] hmget(String key, String... subkeys) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hmget(key, subkeys);
    } finally {
      conn.close();
    }
  }

  @Override
  public long hincr(String key, String subk, long incr) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hincr(key, subk, incr);
    } finally {
      conn.close();
    }
  }

  @Override
  public double hincrByFloat(String key, String subk, double incr) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hincrByFloat(key, subk, incr);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] hgetAll(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hgetAll(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] hkeys(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hkeys(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] hvals(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hvals(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public long hlen(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hlen(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean hexists(String key, String subk) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hexists(key, subk);
    } finally {
      conn.close();
    }
  }

  @Override
  public boolean hdel(String key, String sub_key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hdel(key, sub_key);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zadd(String key, double score, String member, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zadd(key, score, member, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zadd(String key, Map<String, Double> scoreMembers, String... indexes) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zadd(key, scoreMembers, indexes);
    } finally {
      conn.close();
    }
  }

  @Override
  public double zincrby(String key, double incr, String sub_key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zincrby(key, incr, sub_key);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zrem(String key, String... members) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrem(key, members);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zremrangebylex(String key, String min, String max) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zremrangebylex(key, min, max);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zremrangebyrank(String key, int start, int stop) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zremrangebyrank(key, start, stop);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zremrangebyscore(String key, double start, double stop) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zremrangebyscore(key, start, stop);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zcard(String key) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zcard(key);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zcount(String key, double start, double end) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zcount(key, start, end);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zlexcount(String key, String min, String max) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zlexcount(key, min, max);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] zrange(String key, int start, int stop, boolean withScores) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrange(key, start, stop, withScores);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] zrangebylex(String key, String min, String max) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrangebylex(key, min, max);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] zrangebyscore(String key, double min, double max, boolean withScores) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrangebyscore(key, min, max, withScores);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] zrevrangebyscore(String key, double min, double max, boolean withScores) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrevrangebyscore(key, min, max, withScores);
    } finally {
      conn.close();
    }
  }

  @Override
  public String[] zrevrange(String key, int start, int stop, boolean withScores) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrevrange(key, start, stop, withScores);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zrank(String key, String member) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrank(key, member);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zrevrank(String key, String member) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zrevrank(key, member);
    } finally {
      conn.close();
    }
  }

  @Override
  public double zscore(String key, String member) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zscore(key, member);
    } finally {
      conn.close();
    }
  }

  @Override
  public ScanResult zscan(String key, long cursor, String pattern, int count) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.zscan(key, cursor, pattern, count);
    } finally {
      conn.close();
    }
  }

  @Override
  public long zinterstore(String dstKey, String... keys) throws IOException {
    // These three throw a checked IOException, unlike the UnsupportedOperationException used
    // elsewhere, so callers that handle IOException will see them as ordinary failures.
    throw new IOException("unsupport zinterstore methord");
  }

  @Override
  public long zunionstore(String dstKey, String... keys) throws IOException {
    throw new IOException("unsupport zunionstore methord");
  }

  @Override
  public ScanResult scan(long cursor, String pattern, int count) throws IOException {
    throw new IOException("unsupport scan methord");
  }

  @Override
  public ScanResult sscan(String key, long cursor, String pattern, int count) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.sscan(key, cursor, pattern, count);
    } finally {
      conn.close();
    }
  }

  @Override
  public ScanResult hscan(String key, long cursor, String pattern, int count) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.hscan(key, cursor, pattern, count);
    } finally {
      conn.close();
    }
  }

  @Override
  public String getPeer() {
    // Reports the client's peer address, not the peer of any per-key connection.
    return Client.getPeerAddress();
  }

  @Override
  public void subscribe(String channel, RdsPubSub pipe) throws IOException {
    // Subscriptions go through the client's publisher, not a per-key connection, so channel names
    // are not routed the way keys are.
    Client.getPublisher().subscribe(channel, pipe);
  }

  @Override
  public boolean unsubscribe(String channel, RdsPubSub pipe) {
    return Client.getPublisher().unsubscribe(channel, pipe);
  }

  @Override
  public Boolean[] msetnx(String ks[], String[] vs,
      String[]... indexes) throws IOException {
    // Same validation and optional per-key indexes as mset; see the example there.
    if (ks == null || ks.length == 0) {
      throw new IOException("null keys");
    } else if (vs == null || vs.length != ks.length) {
      throw new IOException("invalid value");
    }
    Boolean[] ret = new Boolean[ks.length];
    for (int i = 0; i < ks.length; i++) {
      String k = ks[i];
      String v = vs[i];
      String[] idx = null;
      if (indexes != null && i < indexes.length) {
        idx = indexes[i];
      }
      // Each key is tried independently on its own connection through this.setnx, so the result
      // can mix true and false, and keys before a failing one keep their outcome.
      ret[i] = this.setnx(k, v, idx);
    }
    return ret;
  }

  @Override
  public long lrem(String key, long count, String value) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lrem(key, count, value);
    } finally {
      conn.close();
    }
  }

  @Override
  public String lindex(String key, long index) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.lindex(key, index);
    } finally {
      conn.close();
    }
  }

  @Override
  public Long smove(String srckey, String dstkey, String member) throws IOException {
    // Routed by srckey only; dstkey is passed through but plays no part in choosing the
    // connection.
    Connection conn = Client.getConnection(srckey);
    try {
      return conn.smove(srckey, dstkey, member);
    } finally {
      conn.close();
    }
  }

  @Override
  public Long setrange(String key, long offset, String value) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.setrange(key, offset, value);
    } finally {
      conn.close();
    }
  }

  @Override
  public Long linsert(String key, ListPosition where, String pivot, String value) throws IOException {
    Connection conn = Client.getConnection(key);
    try {
      return conn.linsert(key, where, pivot, value);
    } finally {
      conn.close();
    }
  }

  @Override
  public String rpoplpush(String srckey, String dstkey) throws IOException {
    // As with smove, only srckey chooses the connection and dstkey is passed along unchanged.
    Connection conn = Client.getConnection(srckey);
    try {
      return conn.rpoplpush(srckey, dstkey);
    } finally {
      conn.close();
    }
  }
  
  @Override
  public String[] sort(String key) throws IOException {
	// Every sort overload is routed by key alone; targetkey and params are passed through without
	// affecting which connection is used.
	Connection conn = Client.getConnection(key);
	try {
		return conn.sort(key);
	    } finally {
	      conn.close();
	    }
  }

  @Override
  public String[] sort(String key, SortingParams params) throws IOException {
	Connection conn = Client.getConnection(key);
	try {
		return conn.sort(key, params);
	    } finally {
	      conn.close();
	    }
  }
  
  @Override
  public String[] sort(String key, String targetkey) throws IOException {
	Connection conn = Client.getConnection(key);
	try {
		return conn.sort(key, targetkey);
	    } finally {
	      conn.close();
	    }
  }
  
  @Override
  public String[] sort(String key, SortingParams params, String targetkey) throws IOException {
	Connection conn = Client.getConnection(key);
	try {
		return conn.sort(key, params, targetkey);
	    } finally {
	      conn.close();
	    }
  }
  
  @Override
  public String srandmember(String key) throws IOException {
	// Both srandmember forms are routed by key, and the count form passes count through unchanged.
	Connection conn = Client.getConnection(key);
	try {
		return conn.srandmember(key);
	    } finally {
	      conn.close();
	    }
  }
  
  @Override
  public String[] srandmember(String key, int count) throws IOException {
	Connection conn = Client.getConnection(key);
	try {
		return conn.srandmember(key, count);
	    } finally {
	      conn.close();
	    }
  }
  
  @Override
  public long sadd(String key, String[] subvalues, String... indexes) throws IOException {
	// Array form of sadd: all members go to the single connection chosen for key, in one call.
	Connection conn = Client.getConnection(key);
	try {
		return conn.sadd(key, subvalues, indexes);
	    } finally {
	      conn.close();
	    }
  }
  
  @Override
  public String[] sdiff(String[] keys) throws IOException {
    // A null or empty key array is rejected before any connection is borrowed.
    if (keys == null || keys.length == 0) {
      throw new IOException("null key");
    }
    Connection conn = null;
    String[] rets = null;
    // only need for the first item in keys
	try {
	    conn = Client.getConnection(keys[0]);
	    rets = conn.smembers(keys[0]);
	  } finally {
	    if (conn != null) {
	      // The first key's connection is closed before the loop, so the chained calls below never
	      // hold two connections at once.
	      conn.close();
	    }
	}
	
    // The loop is skipped when there is only one key or the first set came back null or empty; the
    // first key's members are then returned as they came back.
    if (rets != null && rets.length > 0 && keys.length > 1){
    	for (int i=1; i<keys.length; i++) {
              String k = keys[i];
              Connection conn2 = Client.getConnection(k);
    		// A failure on one later key reaches the caller, as errors from getConnection do.
    		try {
    		  // Each result is passed as the subvalues of the next key's sdiff2. For keys [a, b,
    		  // c], rets starts as the members of a, becomes sdiff2(b, rets) on b's connection,
    		  // and then sdiff2(c, that result) on c's connection.
    		  rets = conn2.sdiff2(k, rets);
    		} finally {
    		  if (conn2 != null){
    		    conn2.close();
    			}
    		}
    	}
    }
    return rets;
  }
  
  @Override
  public String[]  eval(String script, List<String> keys, List<String> args) throws IOException {
    // Routed by the first key only, and the whole key and argument lists go to that one
    // connection. An empty key list makes keys.get(0) throw IndexOutOfBoundsException before any
    // borrowing, and a null list throws NullPointerException.
    Connection conn = Client.getConnection(keys.get(0));
    try {
        return conn.eval(script, keys, args);
      } finally {
        conn.close();
      }
  }
  
  @Override
  public String[]  evalSha(String script, List<String> keys, List<String> args) throws IOException {
    // Same routing and key-list rules as eval; the script argument is passed through as given.
    Connection conn = Client.getConnection(keys.get(0));
    try {
        return conn.evalSha(script, keys, args);
      } finally {
        conn.close();
      }
  }
  
  @Override
  public boolean[] scriptExists(String... sha) throws IOException {
    // No key is given, so null is passed to getConnection and the choice of connection rests on
    // how the client handles a null key. The check runs on that one connection only.
    Connection conn = Client.getConnection(null);
    try {
        return conn.scriptExists(sha);
      } finally {
        conn.close();
      }
  }
  
  @Override
  public void scriptFlush() throws IOException {
    /*flush all the connections*/
    IOException e = null;
    // Unlike keyed calls, the flush goes to every pool the client exposes, one borrowed connection
    // per pool.
    PooledClient[] pool = Client.getPools();
    for (PooledClient client : pool) {
      try {
        Connection conn = client.getConnection();
        try {
          // The inner finally closes each pool's connection before the next pool is tried, even
          // when scriptFlush throws.
          conn.scriptFlush();
        } finally {
          conn.close();
        }
      } catch (IOException t) {
        // A failure in one pool does not stop the loop; each later failure overwrites the earlier
        // one, so only the last IOException is kept.
        e = t;
      }
    }
    //contains error
    if (e != null) {
      // Thrown only after every pool has been tried. For example, if pools 1 and 3 of 3 fail, pool
      // 2 is still flushed and pool 3's exception is the one rethrown.
      throw e;
    }
  }
  
  @Override
  public String scriptLoad(String script) throws IOException {
    /*load the script into every pool*/
    IOException e = null;
    String ret = null;
    // The script is loaded into every pool so that later per-key eval calls can reach it on
    // whichever connection a key is routed to.
    PooledClient[] pool = Client.getPools();
    for (PooledClient client : pool) {
      try {
        Connection conn = client.getConnection();
        try {
          // Each successful load overwrites ret, so when all pools succeed the value returned is
          // the one from the last pool in the array.
          ret = conn.scriptLoad(script);
        } finally {
          conn.close();
        }
      } catch (IOException t) {
        // Errors are collected the same way as in scriptFlush: the loop goes on, and only the last
        // IOException is kept.
        e = t;
      }
    }
    //contains error
    if (e != null) {
      // If any pool failed, ret is dropped and the last exception is thrown, even though some
      // pools may already hold the script.
      throw e;
    }
    return ret;
  }
}
