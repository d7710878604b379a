package com.rallato.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PooledClientTest {
    @Test
    public void atMostMaxBusyAndWaitersGetReturnedConnections() throws Exception {
        final PooledClient pool = new PooledClient(1, 2, false, false, null, Stubs.address(Stubs.plain()));
        try {
            Connection a = pool.getConnection(500);
            Connection b = pool.getConnection(500);
            assertNotSame(a, b);
            assertTrue(a.set("pooled", "v"));
            // The value set through a is read through b, so both connections reach the same server
            // and table.
            assertEquals("v", b.get("pooled"));
            long start = System.currentTimeMillis();
            try {
                pool.getConnection(300);
                fail();
            } catch (IOException e) {
                // The timeout is in milliseconds, so the failed request must have blocked at least
                // 300 ms instead of failing at once.
                assertTrue(System.currentTimeMillis() - start >= 300);
            }
            ExecutorService waiter = Executors.newSingleThreadExecutor();
            Future<Connection> waiting = waiter.submit(() -> pool.getConnection(5000));
            // The pause lets the waiter block inside getConnection before a is closed, so the
            // hand-over to a waiter is what gets tested.
            Thread.sleep(200);
            a.close();
            // Closing a pooled connection returns it to the pool instead of ending it: the waiter
            // gets the same object, and it still answers a heartbeat.
            assertSame(a, waiting.get(5, TimeUnit.SECONDS));
            assertTrue(a.heartbeat());
            waiter.shutdown();
        } finally {
            pool.close();
        }
    }
}
