package com.rallato.client.javaclient.util;

public class ProtocolErrorException extends RuntimeException {

    /**
     * Create a new {@link ProtocolErrorException}
     * @param msg 错误信息文本
     */
    public ProtocolErrorException(String msg) {
        super(msg);
    }
}
