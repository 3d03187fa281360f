/*
 * Replacement server (stubs/): the instant-messaging channel (AVIMClient) of each client id.
 * Written for this project from the app's callers; not the backend's code.
 *
 * Each client id (the app's user id) has a queue. Messages wait in it while the client is closed and are handed
 * out once it is open. The AVIMClient stand-in of stubs/android uses:
 *
 *   POST /sdk/im/{client_id}/open              marks the client open; {"code":0}
 *   POST /sdk/im/{client_id}/close             marks it closed (a waiting poll returns empty); {"code":0}
 *   GET  /sdk/im/{client_id}/messages?wait=ms  long poll: waits up to wait ms (at most 5000) for a message while the
 *                                              client is open, then takes every queued one:
 *                                              {"code":0,"data":{"messages":[message, ...]}}
 *
 * A message (see message(...)):
 *   {"message_id":"m1", "conversation_id":"c1", "from":"<user id>", "timestamp":<ms>,
 *    "type":-1|-2|-3 (text, image, audio; another int is an unsupported type), "text":"...",
 *    "file_url":"..." (image and audio), "attrs":{...}}
 * Whole numbers in attrs are JSON numbers; the stand-in hands those that fit an int to the app as java.lang.Integer.
 */
package com.sohu.health.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class Im {

    private static final long MAX_WAIT_MS = 5000;

    private final ReplacementServer server;
    private final Map<String, Deque<JsonObject>> queues = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private final AtomicLong ids = new AtomicLong();

    Im(ReplacementServer server) {
        this.server = server;
        server.route("POST", "/sdk/im/{client_id}/open", request -> {
            setOpen(request.pathParam("client_id"), true);
            return ReplacementServer.ok(null);
        });
        server.route("POST", "/sdk/im/{client_id}/close", request -> {
            setOpen(request.pathParam("client_id"), false);
            return ReplacementServer.ok(null);
        });
        server.route("GET", "/sdk/im/{client_id}/messages", this::poll);
    }

    /** Queues a message for the client id; its AVIMClient stand-in takes it from /sdk/im. */
    public void deliver(String clientId, JsonObject message) {
        synchronized (this) {
            queue(clientId).add(message.deepCopy());
            notifyAll();
        }
    }

    /** A message as the stand-in reads it; fileUrl may be null (text), attrs may be null (no attrs). */
    public JsonObject message(String conversationId, String from, int type, String text, String fileUrl,
            JsonObject attrs) {
        JsonObject m = new JsonObject();
        m.addProperty("message_id", "m" + ids.incrementAndGet());
        m.addProperty("conversation_id", conversationId);
        m.addProperty("from", from);
        m.addProperty("timestamp", System.currentTimeMillis());
        m.addProperty("type", type);
        m.addProperty("text", text == null ? "" : text);
        if (fileUrl != null) {
            m.addProperty("file_url", fileUrl);
        }
        m.add("attrs", attrs == null ? new JsonObject() : attrs.deepCopy());
        return m;
    }

    /** For tests: whether the client id's AVIMClient is open. */
    public synchronized boolean isOpen(String clientId) {
        return open.contains(clientId);
    }

    /** For tests: copies of the messages still queued for the client id (not taken). */
    public synchronized List<JsonObject> peek(String clientId) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject m : queue(clientId)) {
            copy.add(m.deepCopy());
        }
        return copy;
    }

    /** For tests: takes the messages queued for the client id (for a user no app plays). */
    public synchronized List<JsonObject> take(String clientId) {
        List<JsonObject> taken = new ArrayList<>(queue(clientId));
        queue(clientId).clear();
        return taken;
    }

    private synchronized void setOpen(String clientId, boolean isOpen) {
        if (isOpen) {
            open.add(clientId);
        } else {
            open.remove(clientId);
        }
        notifyAll();
    }

    private Object poll(Request request) throws InterruptedException {
        String clientId = request.pathParam("client_id");
        long wait = 0;
        try {
            wait = Math.min(MAX_WAIT_MS, Math.max(0, Long.parseLong(request.query("wait"))));
        } catch (Exception ignored) {
            // no wait given: answer at once
        }
        JsonArray messages = new JsonArray();
        synchronized (this) {
            long end = System.currentTimeMillis() + wait;
            long left = wait;
            while (open.contains(clientId) && queue(clientId).isEmpty() && left > 0) {
                wait(left);
                left = end - System.currentTimeMillis();
            }
            if (open.contains(clientId)) {
                Deque<JsonObject> queue = queue(clientId);
                while (!queue.isEmpty()) {
                    messages.add(queue.poll());
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("messages", messages);
        return ReplacementServer.ok(data);
    }

    private Deque<JsonObject> queue(String clientId) {
        Deque<JsonObject> queue = queues.get(clientId);
        if (queue == null) {
            queue = new ArrayDeque<>();
            queues.put(clientId, queue);
        }
        return queue;
    }
}
