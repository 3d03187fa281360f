/*
 * Stand-in for the LeanCloud (AVOS Cloud) instant-messaging SDK (com.avos.avoscloud.im.v2), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud.im.v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one handler per message class (registering again for a class replaces its handler) and hands each received
 * message to the handlers whose class it is an instance of.
 */
public class AVIMMessageManager {

    private static final Map<Class<? extends AVIMMessage>, AVIMTypedMessageHandler<?>> handlers =
            new LinkedHashMap<>();

    public static synchronized void registerMessageHandler(Class<? extends AVIMMessage> messageClass,
            AVIMTypedMessageHandler<?> handler) {
        handlers.put(messageClass, handler);
    }

    /** Called on the main thread by AVIMClient. */
    @SuppressWarnings("unchecked")
    static void dispatch(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
        List<AVIMTypedMessageHandler<?>> matching = new ArrayList<>();
        synchronized (AVIMMessageManager.class) {
            for (Map.Entry<Class<? extends AVIMMessage>, AVIMTypedMessageHandler<?>> e : handlers.entrySet()) {
                if (e.getKey().isInstance(message)) {
                    matching.add(e.getValue());
                }
            }
        }
        for (AVIMTypedMessageHandler<?> handler : matching) {
            ((AVIMTypedMessageHandler<AVIMTypedMessage>) handler).onMessage(message, conversation, client);
        }
    }
}
