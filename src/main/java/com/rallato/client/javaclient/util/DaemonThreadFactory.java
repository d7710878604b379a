package com.rallato.client.javaclient.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Makes daemon threads, so background work never keeps the JVM alive.
 */
public class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        return thread;
    }
}
