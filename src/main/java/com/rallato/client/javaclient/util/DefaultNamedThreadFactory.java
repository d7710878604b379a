/*
 * Takes DaemonThreadFactory's daemon threads and renames each with a per-factory counter, so
 * factory "io" names its threads io-1, io-2 and so on.
 */
package com.rallato.client.javaclient.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named name-1, name-2, ...
 */
public class DefaultNamedThreadFactory extends DaemonThreadFactory {
    private final AtomicInteger count = new AtomicInteger(0);
    private final String name;

    public DefaultNamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = super.newThread(r);
        // incrementAndGet keeps numbers unique under concurrent calls.
        thread.setName(name + "-" + count.incrementAndGet());
        return thread;
    }
}
