/*
 * Stand-in for the LeanCloud (AVOS Cloud) instant-messaging SDK (com.avos.avoscloud.im.v2), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.util.Map;

/**
 * A text message (type -1).
 */
public class AVIMTextMessage extends AVIMTypedMessage {

    public AVIMTextMessage() {
        super(-1);
    }

    public String getText() {
        return text;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
