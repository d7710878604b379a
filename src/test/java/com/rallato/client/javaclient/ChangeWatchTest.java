/*
 * Checks that a listener subscribed to a key on table 20 sees each new value, in order, as
 * channel=value, and sees nothing after unsubscribe returns true.
 */
package com.rallato.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ChangeWatchTest {
    @Test
    public void subscribedListenerGetsNewValuesUntilUnsubscribed() throws Exception {
        ConnectionImp conn = Stubs.connection(20);
        final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        // Channel and message are joined into one string, so a single queue checks both.
        RdsPubSub listener = (channel, message) -> got.add(channel + "=" + message);
        conn.subscribe("watched", listener);
        conn.set("watched", "v1");
        assertEquals("watched=v1", got.poll(12, TimeUnit.SECONDS));
        conn.set("watched", "v2");
        assertEquals("watched=v2", got.poll(12, TimeUnit.SECONDS));
        assertTrue(conn.unsubscribe("watched", listener));
        conn.set("watched", "v3");
        // Waits 7 seconds; null shows that v3 never reached the removed listener.
        assertNull(got.poll(7, TimeUnit.SECONDS));
    }
}
