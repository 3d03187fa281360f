/*
 * Event object posted after the subscribed-tag state changes.
 */
package com.sohu.health.message;

public class MessageSubscribeChanged {
    public boolean isChanged;

    public MessageSubscribeChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }
}
