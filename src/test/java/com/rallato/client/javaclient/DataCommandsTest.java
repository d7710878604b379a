package com.rallato.client.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Connection commands through ConnectionImp, each read back from the stand-in's state. */
public class DataCommandsTest {
    private ConnectionImp conn;

    @Before
    public void emptyTable() throws Exception {
        conn = Stubs.connection(10);
    }

    private static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    @Test
    public void stringsAndKeys() throws Exception {
        assertTrue(conn.set("a", "1"));
        assertFalse(conn.set("a", "2", true, false, 0));
        assertTrue(conn.set("a", "3", false, true, 0));
        assertFalse(conn.set("none", "3", false, true, 0));
        assertTrue(conn.set("px", "v", false, false, 100000));
        assertTrue(conn.pttl("px") > 90000);
        assertFalse(conn.setnx("a", "x"));
        assertTrue(conn.setnx("b", "b"));
        assertArrayEquals(new Boolean[] {true, true}, conn.mset(new String[] {"m1", "m2"}, new String[] {"v1", "v2"}));
        assertArrayEquals(new Boolean[] {false, true}, conn.msetnx(new String[] {"m1", "m3"}, new String[] {"x", "v3"}));
        assertEquals("3", conn.getset("a", "4"));
        assertEquals(6, conn.append("a", "hello"));
        assertTrue(conn.setex("ex", 100, "e"));
        assertTrue(conn.psetex("pex", 100000, "p"));
        assertTrue(conn.ttl("ex") > 90 && conn.pttl("pex") > 90000);
        assertTrue(conn.upd("a", "u"));
        assertFalse(conn.upd("none", "u"));
        assertArrayEquals(new String[] {"u", null, "v3"}, conn.mget("a", "none", "m3"));
        assertTrue(conn.set("s", "Hello World"));
        assertEquals("Hello", conn.substr("s", 0, 4));
        assertEquals(11L, (long) conn.setrange("s", 6, "Redis"));
        assertEquals("Hello Redis", conn.get("s"));
        assertEquals(11, conn.strlen("s"));
        String odd = "a b/c\\d\t\"\"e\u20ac\ud83d\ude00\u0001";
        assertTrue(conn.set(odd, odd));
        assertEquals(odd, conn.get(odd));
        assertTrue(conn.set("empty", ""));
        assertEquals("", conn.get("empty"));
        assertTrue(conn.exists("a"));
        assertFalse(conn.exists("none"));
        assertEquals("string", conn.type("a"));
        assertEquals("none", conn.type("none"));
        assertEquals(set("m1", "m2", "m3"), set(conn.keys("m*")));
        Set<String> scanned = new HashSet<String>();
        ScanResult scan = new ScanResult(null);
        do {
            scan = conn.scan(scan.getCursor(), "m*", 2);
            scanned.addAll(Arrays.asList(scan.getMembers()));
        } while (!scan.isFinished());
        assertEquals(set("m1", "m2", "m3"), scanned);
        // no MATCH or COUNT: the cursor is still sent, so the walk goes on over several pages
        for (int i = 0; i < 30; i++) {
            conn.set("p" + i, "v");
        }
        scanned.clear();
        int pages = 0;
        do {
            scan = conn.scan(scan.getCursor(), null, 0);
            scanned.addAll(Arrays.asList(scan.getMembers()));
        } while (!scan.isFinished() && ++pages < 100);
        assertTrue(pages > 0 && pages < 100);
        assertEquals(set(conn.keys("*")), scanned);
        assertTrue(conn.del("a"));
        assertFalse(conn.del("a"));
        assertArrayEquals(new Boolean[] {true, false}, conn.mdel("m1", "none"));
        assertNull(conn.get("m1"));
    }

    @Test
    public void expiry() throws Exception {
        conn.set("k", "v");
        assertEquals(-1, conn.ttl("k"));
        assertTrue(conn.pexpire("k", 300));
        conn.set("p", "v");
        assertTrue(conn.expire("p", 1));
        assertTrue(conn.persist("p"));
        assertFalse(conn.persist("p"));
        Thread.sleep(1200);
        assertFalse(conn.exists("k"));
        assertEquals("v", conn.get("p"));
        assertEquals(-2, conn.ttl("k"));
        assertTrue(conn.expireat("p", (int) (System.currentTimeMillis() / 1000) + 100));
        assertTrue(conn.ttl("p") > 90);
        assertTrue(conn.pexpireAt("p", System.currentTimeMillis() + 200000));
        assertTrue(conn.pttl("p") > 190000);
        conn.set("q", "v");
        assertTrue(Arrays.equals(new boolean[] {true, false}, conn.pexs(100000, "q", "k")));
        assertTrue(conn.pttl("q") > 90000);
    }

    @Test
    public void counters() throws Exception {
        assertEquals(1, conn.incr("n"));
        assertEquals(11, conn.incr("n", 10));
        assertEquals(10, conn.decr("n"));
        assertEquals(5, conn.decr("n", 5));
        assertEquals(7.5, Double.parseDouble(conn.incrByFloat("n", 2.5)), 1e-9);
        assertEquals(3, conn.hincr("h", "f", 3));
        assertEquals(4.5, conn.hincrByFloat("h", "f", 1.5), 1e-9);
        assertEquals(2.5, conn.zincrby("z", 2.5, "m"), 1e-9);
        assertEquals(5.0, conn.zincrby("z", 2.5, "m"), 1e-9);
    }

    @Test
    public void lists() throws Exception {
        assertEquals(0, conn.lpushx("l", "a"));
        assertEquals(1, conn.rpush("l", "a"));
        assertEquals(2, conn.rpush("l", "b"));
        assertEquals(3, conn.lpush("l", "z"));
        assertEquals(4, conn.rpushx("l", "c"));
        assertEquals(5, conn.lpushx("l", "y"));
        assertArrayEquals(new String[] {"y", "z", "a", "b", "c"}, conn.lrange("l"));
        assertArrayEquals(new String[] {"z", "a"}, conn.lrange("l", 1, 2));
        assertEquals(5, conn.llen("l"));
        assertEquals("a", conn.lindex("l", 2));
        assertNull(conn.lindex("l", 99));
        assertTrue(conn.lset("l", 0, "Y"));
        assertFalse(conn.lset("l", 99, "Y"));
        assertEquals(6L, (long) conn.linsert("l", ListPosition.BEFORE, "a", "pre"));
        assertEquals(1, conn.lrem("l", 0, "pre"));
        assertEquals("Y", conn.lpop("l"));
        assertEquals("c", conn.rpop("l"));
        assertEquals("b", conn.rpoplpush("l", "dst"));
        assertArrayEquals(new String[] {"b"}, conn.lrange("dst"));
        assertTrue(conn.ltrim("l", 1, 1));
        assertArrayEquals(new String[] {"a"}, conn.lrange("l"));
    }

    @Test
    public void sets() throws Exception {
        assertEquals(1, conn.sadd("a", "x"));
        assertEquals(2, conn.sadd("a", new String[] {"y", "z"}));
        assertEquals(2, conn.sadd("b", new String[] {"y", "w"}));
        assertEquals(1, conn.srem("a", "z"));
        assertTrue(conn.sismember("a", "x"));
        assertFalse(conn.sismember("a", "z"));
        assertEquals(2, conn.scard("a"));
        assertEquals(set("x", "y"), set(conn.smembers("a")));
        assertArrayEquals(new String[] {"x"}, conn.sdiff("a", "b"));
        assertArrayEquals(new String[] {"x"}, conn.sdiff(new String[] {"a", "b"}));
        assertArrayEquals(new String[] {"y"}, conn.sinter("a", "b"));
        assertEquals(set("x", "y", "w"), set(conn.sunion("a", "b")));
        assertArrayEquals(new String[] {"x", "q"}, conn.sdiff2("b", "x", "y", "q"));
        assertArrayEquals(new String[] {"y"}, conn.sinter2("b", "x", "y"));
        String[] union = conn.sunion2("b", "q");
        assertEquals("q", union[0]);
        assertEquals(set("q", "y", "w"), set(union));
        assertEquals(1, conn.sdiffStore("d", "a", "b"));
        assertEquals(1, conn.sinterStore("i", "a", "b"));
        assertEquals(3, conn.sunionStore("u", "a", "b"));
        assertEquals(set("x", "y", "w"), set(conn.smembers("u")));
        assertEquals(1L, (long) conn.smove("a", "c", "x"));
        assertArrayEquals(new String[] {"x"}, conn.smembers("c"));
        assertTrue(set("y", "w").contains(conn.srandmember("b")));
        assertEquals(set("y", "w"), set(conn.srandmember("b", 2)));
        ScanResult scan = conn.sscan("b", 0, "w*", 0);
        assertArrayEquals(new String[] {"w"}, scan.getMembers());
        assertTrue(scan.isFinished());
        assertEquals("y", conn.spop("a"));
        assertEquals(0, conn.scard("a"));
    }

    @Test
    public void hashes() throws Exception {
        assertEquals(1, conn.hset("h", "name", "tony"));
        assertEquals(0, conn.hset("h", "name", "tom"));
        assertEquals(0, conn.hsetnx("h", "name", "x"));
        assertEquals(1, conn.hsetnx("h", "age", "20"));
        Map<String, String> more = new LinkedHashMap<String, String>();
        more.put("city", "Rome");
        more.put("age", "21");
        assertTrue(conn.hmset("h", more));
        assertEquals("tom", conn.hget("h", "name"));
        assertNull(conn.hget("h", "none"));
        assertArrayEquals(new String[] {"21", null}, conn.hmget("h", "age", "none"));
        assertArrayEquals(new String[] {"name", "tom", "age", "21", "city", "Rome"}, conn.hgetAll("h"));
        assertArrayEquals(new String[] {"name", "age", "city"}, conn.hkeys("h"));
        assertArrayEquals(new String[] {"tom", "21", "Rome"}, conn.hvals("h"));
        assertEquals(3, conn.hlen("h"));
        assertTrue(conn.hexists("h", "city"));
        assertTrue(conn.hdel("h", "city"));
        assertFalse(conn.hexists("h", "city"));
        assertFalse(conn.hdel("h", "city"));
        ScanResult scan = conn.hscan("h", 0, "na*", 10);
        assertArrayEquals(new String[] {"name", "tom"}, scan.getMembers());
    }

    @Test
    public void sortedSets() throws Exception {
        assertEquals(1, conn.zadd("z", 1, "a"));
        Map<String, Double> more = new LinkedHashMap<String, Double>();
        more.put("b", 2.0);
        more.put("c", 3.0);
        assertEquals(2, conn.zadd("z", more));
        assertEquals(3, conn.zcard("z"));
        assertEquals(2, conn.zcount("z", 1, 2));
        assertArrayEquals(new String[] {"a", "b", "c"}, conn.zrange("z", 0, -1, false));
        assertArrayEquals(new String[] {"a", "1", "b", "2"}, conn.zrange("z", 0, 1, true));
        assertArrayEquals(new String[] {"c", "b", "a"}, conn.zrevrange("z", 0, -1, false));
        assertArrayEquals(new String[] {"b", "c"}, conn.zrangebyscore("z", 2, 3, false));
        assertArrayEquals(new String[] {"b", "2", "a", "1"}, conn.zrevrangebyscore("z", 1, 2, true));
        assertEquals(1, conn.zrank("z", "b"));
        assertEquals(0, conn.zrevrank("z", "c"));
        assertEquals(3.0, conn.zscore("z", "c"), 0);
        ScanResult scan = conn.zscan("z", 0, "c", 0);
        assertArrayEquals(new String[] {"c", "3"}, scan.getMembers());
        conn.zadd("y", 5, "b");
        assertEquals(1, conn.zinterstore("i", "z", "y"));
        assertArrayEquals(new String[] {"b", "7"}, conn.zrange("i", 0, -1, true));
        assertEquals(3, conn.zunionstore("u", "z", "y"));
        assertEquals(1, conn.zrem("z", "a", "none"));
        assertEquals(1, conn.zremrangebyrank("z", 0, 0));
        assertEquals(1, conn.zremrangebyscore("z", 3, 3));
        assertEquals(0, conn.zcard("z"));
        Map<String, Double> lex = new LinkedHashMap<String, Double>();
        for (String m : new String[] {"a", "b", "c", "d"}) {
            lex.put(m, 0.0);
        }
        conn.zadd("x", lex);
        assertEquals(2, conn.zlexcount("x", "[b", "[c"));
        assertArrayEquals(new String[] {"a", "b"}, conn.zrangebylex("x", "-", "(c"));
        assertEquals(2, conn.zremrangebylex("x", "[c", "+"));
        assertArrayEquals(new String[] {"a", "b"}, conn.zrange("x", 0, -1, false));
    }

    @Test
    public void sortTakesItsParams() throws Exception {
        for (String v : new String[] {"3", "1", "2"}) {
            conn.rpush("n", v);
            conn.set("w_" + v, Integer.toString(10 - Integer.parseInt(v)));
            conn.set("o_" + v, "obj" + v);
        }
        conn.rpush("s", "pear");
        conn.rpush("s", "apple");
        assertArrayEquals(new String[] {"1", "2", "3"}, conn.sort("n"));
        assertArrayEquals(new String[] {"3", "2"}, conn.sort("n", new SortingParams().desc().limit(0, 2)));
        assertArrayEquals(new String[] {"apple", "pear"}, conn.sort("s", new SortingParams().alpha()));
        assertArrayEquals(new String[] {"obj3", "obj2", "obj1"}, conn.sort("n", new SortingParams().by("w_*").get("o_*")));
        assertArrayEquals(new String[] {"3"}, conn.sort("n", "dst"));
        assertArrayEquals(new String[] {"1", "2", "3"}, conn.lrange("dst"));
        assertArrayEquals(new String[] {"2"}, conn.sort("s", new SortingParams().alpha().desc(), "dst2"));
        assertArrayEquals(new String[] {"pear", "apple"}, conn.lrange("dst2"));
    }

    @Test
    public void scripts() throws Exception {
        assertArrayEquals(new String[] {"{u}a", "x"},
                conn.eval("return {KEYS[1], ARGV[1]}", Arrays.asList("{u}a", "{u}b"), Arrays.asList("x")));
        String sha = conn.scriptLoad("return redis.call('incrby', KEYS[1], ARGV[1])");
        assertTrue(Arrays.equals(new boolean[] {true, false}, conn.scriptExists(sha, "0000")));
        assertArrayEquals(new String[] {"5"}, conn.evalSha(sha, Arrays.asList("cnt"), Arrays.asList("5")));
        assertEquals("5", conn.get("cnt"));
        conn.scriptFlush();
        assertTrue(Arrays.equals(new boolean[] {false}, conn.scriptExists(sha)));
        // an error reply reaches the caller from the first request, which is not sent again
        try {
            conn.eval("redis.call('incr', KEYS[1]) error('boom')", Arrays.asList("once"), null);
            fail();
        } catch (ProcessException e) {
            assertEquals("1", conn.get("once"));
        }
        // checked before any request: a connection to no server gives the same error
        ConnectionImp nowhere = new Client(false, false, null, Stubs.closedAddress()).getConnection();
        try {
            nowhere.eval("return 1", Arrays.asList("a", "b"), null);
            fail();
        } catch (IOException e) {
            assertEquals("Cross Slot Error", e.getMessage());
        }
    }

    @Test
    public void tablesAreSeparate() throws Exception {
        conn.set("k", "in10");
        conn.select(11);
        assertNull(conn.get("k"));
        conn.set("k", "in11");
        conn.select(12);
        conn.set("k", "in12");
        // getchg holds a stamp per table: table 12's newer one doesn't hide table 11's value
        assertEquals("in12", conn.getchg("k"));
        conn.select(11);
        assertEquals("in11", conn.getchg("k"));
        conn.select(12);
        assertTrue(conn.truncate(10, 12));
        assertNull(conn.get("k"));
        conn.select(11);
        assertEquals("in11", conn.get("k"));
        assertTrue(conn.truncate());
        assertNull(conn.get("k"));
        conn.set("k", "again");
        conn.truncateAll();
        assertNull(conn.get("k"));
    }

    @Test
    public void indexRecords() throws Exception {
        assertTrue(conn.set("k1", "one", "red", "apple", "x1"));
        assertTrue(conn.set("k2", "two", "red", "banana"));
        assertTrue(conn.set("k3", "three", "green", "apple"));
        assertEquals(1, conn.hset("k4", "f", "v", "red", "avocado"));
        assertArrayEquals(new String[] {"one", "two", null}, conn.gets(1, "red"));
        assertArrayEquals(new String[] {"one", null}, conn.gets(1, "re", 2, "a"));
        assertArrayEquals(new String[] {"one"}, conn.gets(1, "red", 2, "apple", 3, "x"));
        assertArrayEquals(new String[0], conn.gets(1, "red", 2, "apple", 3, "y"));
        assertArrayEquals(new String[] {"k2"}, conn.getKeys(0, 1, "red", 2, "b"));
        assertArrayEquals(new String[] {"apple", "apple", "avocado"}, conn.getKeys(2, 2, "a"));
        assertArrayEquals(new String[] {"x1"}, conn.getKeys(3, 1, "r", 2, "ap", 3, "x"));
        assertTrue(conn.dels(1, "green"));
        assertNull(conn.get("k3"));
        assertFalse(conn.dels(1, "green"));
        assertTrue(conn.dels(1, "red", 2, "ban"));
        assertTrue(conn.dels(1, "red", 2, "apple", 3, "x"));
        assertArrayEquals(new String[] {null}, conn.gets(1, "red"));
    }

    @Test
    public void stampsAndIndexesFollowWhatWasWritten() throws Exception {
        // getset of a new key writes it, though its old value is null
        assertNull(conn.getset("u:07", "frank", "frank", "user"));
        assertArrayEquals(new String[] {"frank"}, conn.gets(1, "frank"));
        assertEquals("frank", conn.getchg("u:07"));
        // a sort STORE destination is stamped: a list has no string value, then no change is seen
        conn.rpush("l:src", "1");
        conn.sort("l:src", "l:dst");
        assertNull(conn.getchg("l:dst"));
        assertEquals("", conn.getchg("l:dst"));
        // lpushx/rpushx of a missing key write nothing: no index entry and no stamp
        assertEquals(0, conn.lpushx("l:none", "x", "nobody"));
        assertEquals(0, conn.rpushx("l:none", "x", "nobody"));
        assertArrayEquals(new String[0], conn.getKeys(0, 1, "nobody"));
        assertNull(conn.getchg("l:none"));
        assertNull(conn.getchg("l:none"));
    }
}
