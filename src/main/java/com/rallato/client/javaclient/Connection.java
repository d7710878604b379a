package com.rallato.client.javaclient;

import java.io.IOException;

public interface Connection{
    public boolean heartbeat();
    public void close();
    public void select(int db);

    //Strings
    public boolean set(String key, String val, String... options) throws IOException;
    public Boolean[] mset(String[] key, String[] values, String[]... options) throws IOException;
    public boolean setnx(String key, String val, String... options) throws IOException;
    public String getset(String key, String v, String... options) throws IOException;
    public long append(String key, String v, String... options) throws IOException ;
    public boolean setex(String key, int exp, String val, String... options) throws IOException;
    public boolean psetex(String key, long pexp, String val, String... options) throws IOException;
    public boolean upd(String key, String val, String... options) throws IOException;

    public boolean del(String key) throws IOException;
    public Boolean[] mdel(String... keys) throws IOException;
    
    public String[] dels(int tableId, String prefix) throws IOException;
    public String[] dels(int tableId, String start, int tableId2, String prefix) throws IOException;
    public String[] dels(int tableId, String start, int tableId2, String prefix, int tableId3, String prefix2) throws IOException;
    
    public boolean exist(String key) throws IOException;
    public String get(String key) throws IOException;
    public String substr(String key, int startOffset, int endOffset) throws IOException;
    public String[] mget(String... keys) throws IOException;
    public String[] keys(String pattern) throws IOException;
    public String[] gets(int tableid, String prefix) throws IOException;
    public String[] getKeys(int tableid, String prefix) throws IOException;
    public String[] gets(int tableid, String prefix, int tableid2, String prefix2) throws IOException;  
    public String[] getKeys(int tableid, String prefix, int tableid2, String prefix2) throws IOException;  
    public String[] gets(int tableid, String prefix, int tableid2, String prefix2, int tableid3, String prefix3) throws IOException;
    public String[] getKeys(int tableid, String prefix, int tableid2, String prefix2, int tableid3, String prefix3) throws IOException;  
    
    public long strlen(String key) throws IOException;
    public String pttl(String key) throws IOException;
    public String ttl(String key) throws IOException;
    public boolean expire(String key, int seconds) throws IOException;
    public String expireat(String key, int timestamp) throws IOException;
    public boolean pexpire(String key, long pms) throws IOException;
    public String pexpireAt(String key, long msts) throws IOException;
    public boolean persist(String key) throws IOException;
    public Boolean[] pexs(long pms, String... keys) throws IOException;

    //Counters
    public long incr(String key, int val) throws IOException;
    public String incrByFloat(String key, double val) throws IOException;
    public long decr(String key, int val) throws IOException;

    //Lists
    public Long lpush(String key, String val) throws IOException;
    public Long lpushx(String key, String val) throws IOException;
    public Long rpush(String key, String val) throws IOException;
    public Long rpushx(String key, String val) throws IOException;
    public String lpop(String key) throws IOException;
    public String rpop(String key) throws IOException;
    public Long ltrim(String key, int start, int end) throws IOException;
    public String lset(String key, int index, String val) throws IOException;
    public String[] lrange(String key) throws IOException;
    public String[] lrange(String key, int index, int len) throws IOException;
    public Long llen(String key) throws IOException;
 
    //Sets
    public Long sadd(String setname, String val) throws IOException;
    public Long srem(String setname, String val) throws IOException;
    public String spop(String setname) throws IOException;
    public String[] smembers(String setname) throws IOException;
    public Long sismember(String setname, String val) throws IOException;
    public Long scard(String setname) throws IOException;
    public String sdiff(String key, String otherKey, String... otherKeys) throws IOException;
    public long sdiffStore(String storeKey, String key, String otherKey, String... otherKeys) throws IOException;
    public String sinter(String key, String otherKey, String... otherKeys) throws IOException;
    public long sinterStore(String storeKey, String key, String otherKey, String... otherKeys) throws IOException;
    public String sunion(String key, String otherKey, String... otherKeys) throws IOException;
    public long sunionStore(String storeKey, String key, String otherKey, String... otherKeys) throws IOException;

    //Hashs
    public Long hset(String key, String field, String value) throws IOException;
    public Long hsetnx(String key, String field, String value) throws IOException;
    public String hget(String key, String field) throws IOException;
    public String[] hmget(String key, String... field) throws IOException;

    public Long hincr(String key, String field, int delta) throws IOException;
    public String hincrByFloat(String key, String field, double delta) throws IOException;
    public String[] hgetAll(String key) throws IOException;
    public String[] hkeys(String key) throws IOException;
    public String[] hvals(String key) throws IOException;
    public Long hlen(String key) throws IOException;
    public Long hexists(String key) throws IOException;
}
