package com.rallato.client.javaclient;

public interface RdsPubSub {
    /**
     * 该回调方法用于接收RDS中属性变更消息。这是多线程共享环境，用户编码时要确保该方法线程安全
     * @param channel   属性
     * @param message   属性的变更内容
     */
    void onMessage(String channel, String message);
}
