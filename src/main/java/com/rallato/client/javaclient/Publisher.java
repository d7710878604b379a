/*
 * Keeps a registry of listeners for each channel and polls for changes to those channels. The
 * first valid subscribe starts one background thread, which runs a pass every five seconds: it
 * borrows a connection from the client, asks getchg for each registered channel's pending change,
 * and passes any non-empty result to that channel's listeners. subscribe and unsubscribe are
 * synchronized on the instance and change the shared map. The poller reads the map without that
 * lock, using the map's weakly consistent key view and a snapshot array of each listener list.
 */
package com.rallato.client.javaclient;

import com.rallato.client.javaclient.util.DefaultNamedThreadFactory;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Publisher {
    //<channel, listener>
    private final ConcurrentHashMap<String, Vector<RdsPubSub>> CHANNELS_LISTENERS = new ConcurrentHashMap<String, Vector<RdsPubSub>>();
    //定时取属性变化的时间间隔（秒）
    private final int INTERVAL_TIME = 5;
    //定时管理属性的最大数量
    private final int MAX_CHANNELS = 1000;
    //每个channel最多存入的listener数量
    private final int MAX_LISTENERS_IN_ONE_CHANNEL = 100;
    private final RdsClient client;
    /**
     * Handle of the repeating poll task; it is null until the first valid subscribe schedules
     * polling.
     */
    private volatile ScheduledFuture MESSAGE_UPDATER = null;

    Publisher(RdsClient client) {
        this.client = client;
    }

    synchronized void subscribe(final String channel, RdsPubSub listener) throws IOException {
        if (channel != null && listener != null) {
            //设置定期刷新属性的定时任务
            if (MESSAGE_UPDATER == null) {
                synchronized (CHANNELS_LISTENERS) {
                    if (MESSAGE_UPDATER == null) {
                        // The first pass starts 5 seconds after scheduling and repeats every 5
                        // seconds. A fixed-rate task stops repeating if a run throws, so
                        // updateProperties catches everything itself.
                        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new DefaultNamedThreadFactory("ChannelUpdater"));
                        MESSAGE_UPDATER = service.scheduleAtFixedRate(new Runnable() {
                            @Override
                            public void run() {
                                updateProperties();
                            }
                        }, INTERVAL_TIME, INTERVAL_TIME, TimeUnit.SECONDS);
                    }
                }
            }
            int size = CHANNELS_LISTENERS.size();
            // Only a new channel is refused at the cap. With 1000 channels registered, subscribing
            // to a new channel throws, but adding a listener to an existing one goes through.
            if (size >= MAX_CHANNELS && !CHANNELS_LISTENERS.containsKey(channel)) {
                throw new IOException("Too many properties are subscribed.");
            }
            //若ConcurrentHashMap中不存在该属性的对应listener列表，则创建新的列表
            Vector<RdsPubSub> list = CHANNELS_LISTENERS.get(channel);
            // The get-then-put sequence is not atomic, but it cannot race because every writer
            // holds this instance's lock; the poller only reads.
            if (list == null) {
                list = new Vector<RdsPubSub>();
                CHANNELS_LISTENERS.put(channel, list);
            } else {
                size = list.size();
                // The cap is checked before the duplicate test, so re-registering a listener
                // already in a full list of 100 throws instead of returning quietly.
                if (size >= MAX_LISTENERS_IN_ONE_CHANNEL) {
                    throw new IOException("Too many listeners have been registered on the '" + channel + "'");
                }
            }
            //若该属性列表中发现相同的listener对象，表明该listener对象已经注册过，则直接返回(不重复注册)
            //此处判断基于Object.equals()方法
            if (!list.contains(listener)) {
                list.add(listener);
            }

        } else {
            // Either argument being null gives an IOException whose text shows both values.
            throw new IOException("Null paraments " + channel + " or " + listener);
        }
    }

    /**
     * 去掉属性变化的监听器
     */
    synchronized boolean unsubscribe(String channel, RdsPubSub listener) {
        // Returns true only if an equal listener was found and removed. Dropping an emptied
        // channel frees a slot under the 1000-channel cap and stops polling it.
        Vector<RdsPubSub> list = CHANNELS_LISTENERS.get(channel);
        if (list != null && list.contains(listener)) {
            list.remove(listener);
            //当该属性的所有listener都注销了之后，从列表中去掉该属性
            if (list.size() == 0) {
                CHANNELS_LISTENERS.remove(channel);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs one poll pass on a single connection shared by all channels, and the finally block
     * closes it even on failure. A ProcessException from one channel skips only that channel,
     * while any other Throwable ends the pass.
     */
    private void updateProperties() {
        Connection connection = null;
        try {
            connection = client.getConnection();
            for (String channel : CHANNELS_LISTENERS.keySet()) {
                String message;
                try {
                    message = connection.getchg(channel);
                } catch (ProcessException pe) {
                    pe.printStackTrace();
                    continue;
                }
                // A null or empty change means there is nothing to deliver.
                if (message != null && message.length() > 0) {
                    // The list is looked up again because the channel may have been unsubscribed
                    // since the key view was taken; a missing list is skipped.
                    Vector<RdsPubSub> list = CHANNELS_LISTENERS.get(channel);
                    if (list != null) {
                        // Iterating a copy keeps concurrent subscribe and unsubscribe calls from
                        // disturbing delivery. Each listener's exceptions are caught, so one
                        // failing listener does not stop the rest.
                        for (RdsPubSub listener : list.toArray(new RdsPubSub[0])) {
                            try {
                                listener.onMessage(channel, message);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }
}
