package com.sohu.health.message;

/**
 * Event posted after the user's tag subscriptions were uploaded.
 */
public class MessageSubscribeChanged {
    public boolean isCHanged;

    public MessageSubscribeChanged(boolean isCHanged) {
        this.isCHanged = isCHanged;
    }
}
