/*
 * Declares the command surface of a connection: lifecycle calls (heartbeat, close, select, peer
 * lookup, pub/sub registration) followed by groups for strings, expiry, counters, lists, sets,
 * hashes, sorted sets, sort and scripts. Every command throws IOException except heartbeat, close,
 * select, getPeer and unsubscribe, which are the only ones callable without handling it. In
 * ClientTest a connection comes from Client.getConnection, is probed with heartbeat before any
 * command, and is closed once its work is done. Many writers end in String... options, which
 * callers may omit.
 */
package com.rallato.client.javaclient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface Connection{
    /**
     * Returns a boolean instead of throwing; ClientTest treats false as a failed connect and exits
     * before issuing commands.
     */
    public boolean heartbeat();
    /**
     * ClientTest calls this once per connection after its last command, including in each worker
     * after its cleanup mdel.
     */
    public void close();
    public void select(int db);
    /**
     * Takes table numbers as varargs, so a call with no arguments also compiles.
     */
    public boolean truncate(int... tables) throws IOException;
    public void truncateAll() throws IOException;
    public String getPeer();
    /**
     * Registration pairs with unsubscribe below, which takes the same channel and RdsPubSub object
     * but reports through its boolean result instead of IOException.
     */
    public void subscribe(String channel, RdsPubSub pubsub) throws IOException;
    public boolean unsubscribe(String channel, RdsPubSub pubsub);

    //Strings
    public boolean set(String key, String val, String... options) throws IOException;
    public boolean set(String key, String val, boolean nx, boolean xx, long px, String... options) throws IOException;
    /**
     * keys and values are parallel arrays, value i pairing with key i; options is a varargs of
     * arrays and can be left out, as in ClientTest's pipeline mode.
     */
    public Boolean[] mset(String[] key, String[] values, String[]... options) throws IOException;
    public boolean setnx(String key, String val, String... options) throws IOException;
    public Boolean[] msetnx(String[] key, String[] values, String[]... options) throws IOException;
    public String getset(String key, String v, String... options) throws IOException;
    public long append(String key, String v, String... options) throws IOException ;
    public boolean setex(String key, int exp, String val, String... options) throws IOException;
    public boolean psetex(String key, long pexp, String val, String... options) throws IOException;
    public boolean upd(String key, String val, String... options) throws IOException;
    /**
     * Returns a boxed Long, unlike the primitive long of append, so callers that unbox it must
     * allow for a null reference.
     */
    public Long setrange(String key, long offset, String value) throws IOException;

    /**
     * ClientTest ignores this result when clearing keys before its test and prints it as ok or
     * failed afterwards.
     */
    public boolean del(String key) throws IOException;
    /**
     * Varargs, so a String[] can be passed directly; ClientTest does this for both bulk deletes
     * and the final cleanup.
     */
    public Boolean[] mdel(String... keys) throws IOException;
    
    /**
     * Fixed-arity overloads take one, two or three index and value pairs rather than a varargs
     * list.
     */
    public boolean dels(int idx, String v) throws IOException;
    public boolean dels(int idx, String v, int idx2, String v2) throws IOException;
    public boolean dels(int idx, String v, int idx2, String v2, int idx3, String v3) throws IOException;
    
    public boolean exists(String key) throws IOException;
    public String type(String key) throws IOException;
    public String get(String key) throws IOException;
    public String getchg(String key) throws IOException;
    public String substr(String key, int startOffset, int endOffset) throws IOException;
    public String[] mget(String... keys) throws IOException;
    public String[] keys(String pattern) throws IOException;
    /**
     * sscan, hscan and zscan below take the same cursor, pattern and count, preceded by the key to
     * scan.
     */
    public ScanResult scan(long cursor, String pattern, int count) throws IOException;
    /**
     * Like dels, these overloads take one to three table id and prefix pairs; getKeys adds a
     * leading col argument.
     */
    public String[] gets(int tableid, String prefix) throws IOException;
    public String[] getKeys(int col, int tableid, String prefix) throws IOException;
    public String[] gets(int tableid, String prefix, int tableid2, String prefix2) throws IOException;  
    public String[] getKeys(int col, int tableid, String prefix, int tableid2, String prefix2) throws IOException;
    public String[] gets(int tableid, String prefix, int tableid2, String prefix2, int tableid3, String prefix3) throws IOException;
    public String[] getKeys(int col, int tableid, String prefix, int tableid2, String prefix2, int tableid3, String prefix3) throws IOException;
    
    public long strlen(String key) throws IOException;
    /**
     * Methods prefixed with p work in milliseconds: ClientTest labels pexpire(key, 5000) as 5000
     * ms and prints ttl with an s suffix.
     */
    public long pttl(String key) throws IOException;
    public long ttl(String key) throws IOException;
    /**
     * Seconds and the timestamp are int, while the millisecond forms take long.
     */
    public boolean expire(String key, int seconds) throws IOException;
    public boolean expireat(String key, int timestamp) throws IOException;
    public boolean pexpire(String key, long pms) throws IOException;
    public boolean pexpireAt(String key, long msts) throws IOException;
    public boolean persist(String key) throws IOException;
    /**
     * Returns a primitive boolean[], unlike the Boolean[] of mset and mdel.
     */
    public boolean[] pexs(long pms, String... keys) throws IOException;

    //Counters
    public long incr(String key) throws IOException;
    /**
     * The delta is an int here, while hincr takes a long; incrByFloat returns its result as a
     * String.
     */
    public long incr(String key, int val) throws IOException;
    public String incrByFloat(String key, double val) throws IOException;
    public long decr(String key) throws IOException;
    public long decr(String key, int val) throws IOException;

    //Lists
    public long lpush(String key, String val, String... options) throws IOException;
    public long lpushx(String key, String val, String... options) throws IOException;
    public long rpush(String key, String val, String... options) throws IOException;
    public long rpushx(String key, String val, String... options) throws IOException;
    public String lpop(String key) throws IOException;
    public String rpop(String key) throws IOException;
    public boolean ltrim(String key, int start, int end) throws IOException;
    public boolean lset(String key, int index, String val) throws IOException;
    /**
     * The one-argument form is what ClientTest uses to print a list; the other takes an index and
     * a len.
     */
    public String[] lrange(String key) throws IOException;
    public String[] lrange(String key, int index, int len) throws IOException;
    public long llen(String key) throws IOException;
    public long lrem(String key, long count, String value) throws IOException;
    public String lindex(String key, long index) throws IOException;
    /**
     * The position before or after pivot is given by ListPosition, and the result is a boxed Long.
     */
    public Long linsert(String key, ListPosition where, String pivot, String value) throws IOException;
    public String rpoplpush(String srckey, String dstkey) throws IOException;
 
    //Sets
    public long sadd(String setname, String val, String... options) throws IOException;
    /**
     * Array overload of sadd, for adding several members in one call.
     */
    public long sadd(String setname, String[] vals, String... options) throws IOException;
    public long srem(String setname, String val) throws IOException;
    public String spop(String setname) throws IOException;
    public String[] smembers(String setname) throws IOException;
    public boolean sismember(String setname, String val) throws IOException;
    public long scard(String setname) throws IOException;
    public String[] sdiff(String key, String otherKey) throws IOException;
    public String[] sdiff(String[] keys) throws IOException;
    public String[] sdiff2(String key, String... values) throws IOException;
    public long sdiffStore(String storeKey, String key, String otherKey, String... options) throws IOException;
    public String[] sinter(String key, String otherKey) throws IOException;
    public String[] sinter2(String key, String... values) throws IOException;
    public long sinterStore(String storeKey, String key, String otherKey, String... options) throws IOException;
    public String[] sunion(String key, String otherKey) throws IOException;
    public String[] sunion2(String key, String... values) throws IOException;
    public long sunionStore(String storeKey, String key, String otherKey, String... options) throws IOException;
    public Long smove(String srckey, String dstkey, String member) throws IOException;
    public String srandmember(String setname) throws IOException;
    public String[] srandmember(String setname, int count) throws IOException;
    public ScanResult sscan(String setname, long cursor, String pattern, int count) throws IOException;

    //Hashs
    public long hset(String key, String field, String value, String... options) throws IOException;
    public long hsetnx(String key, String field, String value, String... options) throws IOException;
    public boolean hmset(String key, Map<String, String> hash, String... options) throws IOException;
    public String hget(String key, String field) throws IOException;
    public String[] hmget(String key, String... field) throws IOException;

    public long hincr(String key, String field, long delta) throws IOException;
    public double hincrByFloat(String key, String field, double delta) throws IOException;
    /**
     * Returns fields and values in one flat array; ClientTest reads it as alternating field, value
     * entries.
     */
    public String[] hgetAll(String key) throws IOException;
    public String[] hkeys(String key) throws IOException;
    public String[] hvals(String key) throws IOException;
    public long hlen(String key) throws IOException;
    public boolean hexists(String key, String field) throws IOException;
    public boolean hdel(String key, String field) throws IOException;
    public ScanResult hscan(String key, long cursor, String pattern, int count) throws IOException;

    //Sorted sets
    public long zadd(String key, double score, String member, String... options) throws IOException;
    public long zadd(String key, Map<String, Double> scoreMembers, String... options) throws IOException;
    public double zincrby(String key, double incr, String member) throws IOException;
    public long zrem(String key, String... members) throws IOException;
    public long zremrangebylex(String key, String min, String max) throws IOException;
    public long zremrangebyrank(String key, int start, int stop) throws IOException;
    public long zremrangebyscore(String key, double min, double max) throws IOException;
    public long zcard(String key) throws IOException;
    public long zcount(String key, double min, double max) throws IOException;
    public long zlexcount(String key, String min, String max) throws IOException;
    /**
     * withScores controls whether scores are requested; the result is a flat String[] either way.
     */
    public String[] zrange(String key, int start, int stop, boolean withScores) throws IOException;
    public String[] zrevrange(String key, int start, int stop, boolean withScores) throws IOException;
    public String[] zrangebylex(String key, String min, String max) throws IOException;
    public String[] zrangebyscore(String key, double min, double max, boolean withScores) throws IOException;
    public String[] zrevrangebyscore(String key, double min, double max, boolean withScores) throws IOException;
    public long zrank(String key, String member) throws IOException;
    public long zrevrank(String key, String member) throws IOException;
    public double zscore(String key, String member) throws IOException;
    public ScanResult zscan(String key, long cursor, String pattern, int count) throws IOException;
    public long zinterstore(String dstKey, String... keys) throws IOException;
    public long zunionstore(String dstKey, String... keys) throws IOException;

    //Sort
    public String[] sort(String key) throws IOException;
    /**
     * The dstkey overloads name a destination key and still return String[].
     */
    public String[] sort(String key, SortingParams params) throws IOException;
    public String[] sort(String key, String dstkey) throws IOException;
    public String[] sort(String key, SortingParams params, String dstkey) throws IOException;

    //Scripts
    public String[] eval(String script, List<String> keys, List<String> args) throws IOException;
    public String[] evalSha(String sha, List<String> keys, List<String> args) throws IOException;
    public boolean[] scriptExists(String... sha) throws IOException;
    public void scriptFlush() throws IOException;
    public String scriptLoad(String script) throws IOException;
}
