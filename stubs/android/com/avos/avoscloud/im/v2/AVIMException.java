/*
 * Stand-in for the LeanCloud (AVOS Cloud) instant-messaging SDK (com.avos.avoscloud.im.v2), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud.im.v2;

/**
 * A failed open or close of an AVIMClient.
 */
public class AVIMException extends Exception {

    AVIMException(String message, Throwable cause) {
        super(message, cause);
    }
}
