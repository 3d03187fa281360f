/*
 * Stand-in for the LeanCloud (AVOS Cloud) instant-messaging SDK (com.avos.avoscloud.im.v2), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud.im.v2;

/**
 * A received message: its author's client id and the server time it was sent at (ms).
 */
public class AVIMMessage {

    String from;
    long timestamp;

    AVIMMessage() {
    }

    public String getFrom() {
        return from;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
