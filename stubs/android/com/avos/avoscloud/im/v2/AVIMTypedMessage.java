/*
 * Stand-in for the LeanCloud (AVOS Cloud) instant-messaging SDK (com.avos.avoscloud.im.v2), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud.im.v2;

import java.util.Map;

/**
 * A message of a type: -1 text, -2 image, -3 audio (the classes of im.v2.messages), or another type this SDK
 * version does not know, delivered as a plain AVIMTypedMessage. Attributes, text and file URL are kept here and
 * shown by the subclasses.
 */
public class AVIMTypedMessage extends AVIMMessage {

    private final int messageType;
    protected Map<String, Object> attrs;
    protected String text;
    protected String fileUrl;

    protected AVIMTypedMessage(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageType() {
        return messageType;
    }
}
