/*
 * Tests CenterClient against a CenterStub that serves two services. "default" is a plain node list
 * pointing at Stubs.secured() with Stubs.PASSWORD. "sharded" is two RdsStubs that split slots
 * 0-8191 and 8192-16383. Each test builds its own CenterClient; shards are then read directly
 * through plain Clients to see where each key landed. The stubs start once per class and all tests
 * share them, so the tests keep apart through table numbers and key names.
 */
package com.rallato.client.javaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rallato.client.javaclient.util.CRC16;
import com.rallato.client.stubs.CenterStub;
import com.rallato.client.stubs.RdsStub;

/** CenterClient against the center stand-in: a node list, and two data stand-ins as shards. */
public class CenterClientTest {
    private static CenterStub center;
    private static RdsStub low, high;

    @BeforeClass
    public static void startStandIns() throws Exception {
        center = new CenterStub(0);
        center.addNodes("default", 2, Stubs.PASSWORD, "127.0.0.1:" + Stubs.secured().getPort());
        low = new RdsStub(0, null, false, "redis-server");
        high = new RdsStub(0, null, false, "redis-server");
        // Each address is followed by "@from-to" and the entries are joined by ';'. The two ranges
        // together cover all 16384 slots.
        center.addShards("sharded", 0, null, "127.0.0.1:" + low.getPort() + "@0-8191;127.0.0.1:" + high.getPort() + "@8192-16383");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        center.close();
        low.close();
        high.close();
    }

    private static InetSocketAddress centerAddress() {
        return new InetSocketAddress("127.0.0.1", center.getPort());
    }

    private static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    @Test
    public void nodeListGivesOnePool() throws Exception {
        Connection conn = new CenterClient("default", "default", centerAddress()).getConnection();
        // Table 40 keeps this test's keys away from other tests that use the same server.
        conn.select(40);
        assertTrue(conn.truncate());
        assertTrue(conn.set("a", "1"));
        assertTrue(conn.set("b", "2"));
        assertArrayEquals(new String[] {"1", "2", null}, conn.mget("a", "b", "c"));
        assertArrayEquals(new Boolean[] {true, false}, conn.mdel("a", "c"));
        assertEquals(1, conn.hset("h", "f", "v"));
        assertEquals("v", conn.hget("h", "f"));
        assertEquals(1, conn.rpush("l", "x"));
        assertArrayEquals(new String[] {"x"}, conn.lrange("l"));
        assertEquals(1, conn.sadd("s", "m"));
        assertArrayEquals(new String[] {"m"}, conn.smembers("s"));
        assertEquals(1, conn.zadd("z", 1, "m"));
        assertArrayEquals(new String[] {"m"}, conn.zrange("z", 0, -1, false));
        String sha = conn.scriptLoad("return ARGV[1]");
        assertArrayEquals(new String[] {"hi"}, conn.evalSha(sha, Arrays.asList("k"), Arrays.asList("hi")));
        BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        // The channel is a key name; setting that key must deliver its new value to the listener
        // within 12 seconds.
        conn.subscribe("center-watched", (channel, message) -> got.add(message));
        conn.set("center-watched", "new");
        assertEquals("new", got.poll(12, TimeUnit.SECONDS));
        assertTrue(conn.truncate());
        assertNull(conn.get("b"));
        // Pings to the center happen in the background, so this polls for up to 80 × 100 ms = 8
        // seconds before failing.
        for (int i = 0; i < 80 && center.getPings() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("no ping reached the center", center.getPings() > 0);
    }

    @Test
    public void clusterRoutesEachKeyToTheShardOwningItsSlot() throws Exception {
        CenterClient client = new CenterClient("sharded", "default", centerAddress());
        Connection conn = client.getConnection();
        ConnectionImp lowConn = new Client(false, false, null, Stubs.address(low)).getConnection();
        ConnectionImp highConn = new Client(false, false, null, Stubs.address(high)).getConnection();
        String[] keys = {"a", "b", "c", "d", "e", "f"};
        for (String k : keys) {
            assertTrue(conn.set(k, "v" + k));
            // A slot below 8192 belongs to the low shard, so the value must be there and absent
            // from the other shard.
            boolean inLow = CRC16.getSlot(k) < 8192;
            assertEquals("v" + k, (inLow ? lowConn : highConn).get(k));
            assertNull((inLow ? highConn : lowConn).get(k));
        }
        // Pins "a" and "b" to different shards, so the mget and mdel below really span both
        // shards.
        assertTrue(CRC16.getSlot("a") >= 8192 && CRC16.getSlot("b") < 8192);
        assertArrayEquals(new String[] {"va", "vb", null}, conn.mget("a", "b", "none"));
        assertArrayEquals(new Boolean[] {true, true}, conn.mdel("a", "b"));
        assertNull(highConn.get("a"));
        conn.sadd("sa", new String[] {"1", "2", "3"});
        conn.sadd("sb", new String[] {"2", "3", "4"});
        // Likewise "sa" and "sb" sit on different shards, so the set operations must combine
        // members fetched from both.
        assertTrue(CRC16.getSlot("sa") / 8192 != CRC16.getSlot("sb") / 8192);
        assertEquals(set("1"), set(conn.sdiff("sa", "sb")));
        assertEquals(set("1"), set(conn.sdiff(new String[] {"sa", "sb"})));
        assertEquals(set("2", "3"), set(conn.sinter("sa", "sb")));
        assertEquals(set("1", "2", "3", "4"), set(conn.sunion("sa", "sb")));
        // A missing key counts as an empty set.
        assertEquals(set("2", "3", "4"), set(conn.sunion("none", "sb")));
        // index values of a push reach the owning shard
        assertEquals(1, conn.rpush("q:1", "job", "worker7"));
        // getKeys(0, 1, "worker7") on the owning shard finds the key through the index value given
        // with the push.
        assertArrayEquals(new String[] {"q:1"},
                (CRC16.getSlot("q:1") < 8192 ? lowConn : highConn).getKeys(0, 1, "worker7"));
        String sha = conn.scriptLoad("return 1");
        // scriptLoad must reach every shard, and scriptFlush must clear every shard.
        assertTrue(lowConn.scriptExists(sha)[0] && highConn.scriptExists(sha)[0]);
        conn.scriptFlush();
        assertTrue(!lowConn.scriptExists(sha)[0] && !highConn.scriptExists(sha)[0]);
        // the table chosen holds for the shards that the center sends again
        conn.select(42);
        assertTrue(conn.set("t", "in42"));
        // dropClients makes the center drop its clients. The test then waits until getPools
        // returns a new array, and the value written in table 42 must still be found through the
        // new pools.
        PooledClient[] pools = client.getPools();
        center.dropClients();
        while (client.getPools() == pools) {
            Thread.sleep(50);
        }
        assertEquals("in42", conn.get("t"));
    }

    @Test
    public void clusterRefusesWhatSpansUnknownKeys() throws Exception {
        final Connection conn = new CenterClient("sharded", "default", centerAddress()).getConnection();
        // These calls need keys the client cannot route beforehand, so they must fail with
        // UnsupportedOperationException.
        for (Callable<?> c : Arrays.<Callable<?>>asList(() -> conn.keys("*"), () -> conn.gets(1, "x"),
                () -> conn.getKeys(0, 1, "x"), () -> conn.dels(1, "x"), () -> conn.sdiffStore("d", "a", "b"),
                () -> conn.sinterStore("d", "a", "b"), () -> conn.sunionStore("d", "a", "b"))) {
            try {
                c.call();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
        // These three calls fail with IOException instead.
        for (Callable<?> c : Arrays.<Callable<?>>asList(() -> conn.zinterstore("d", "a", "b"),
                () -> conn.zunionstore("d", "a", "b"), () -> conn.scan(0, null, 0))) {
            try {
                c.call();
                fail();
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void unknownServiceHasNoNodes() throws Exception {
        Connection conn = new CenterClient("nosuch", "default", centerAddress()).getConnection();
        try {
            conn.get("k");
            fail();
        } catch (IOException e) {
            // The exact message text is part of what is checked.
            assertEquals("Unable to find available service nodes from the Center", e.getMessage());
        }
    }

    @Test
    public void requestRateCanBeTakenTwiceInOneSecond() {
        // The first call consumes the rate; a second call within the same second must still give a
        // non-negative value.
        ConnectionCore.getTimesPerSecond();
        assertTrue(ConnectionCore.getTimesPerSecond() >= 0);
    }
}
