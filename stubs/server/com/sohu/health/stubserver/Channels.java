/*
 * Replacement server (stubs/): push (PushService) and feedback (Umeng feedback).
 * Written for this project from the app's callers; not the backend's code.
 *
 * Public methods for tests and the start class: push(channel, json), subscribed(installationId, channel),
 * devReply(text), devReply(conversationId, text), newestConversation(), lastUserReply().
 * Routes (outside /api/v1, for the stand-ins of stubs/android):
 *   GET  /sdk/push/poll?installation=I&channels=a,b&after=N   records the installation's channels, then answers
 *        {"code":0,"data":{"last":<highest push id>,"pushes":[{"id","channel","data"}]}} with the pushes above N
 *        made while the installation was subscribed to their channel
 *   GET  /sdk/feedback/{conversation_id}/replies   {"code":0,"data":[reply, ...]}
 *   POST /sdk/feedback/{conversation_id}/replies   parts reply_id, content; {"code":0,"data":reply}
 *   reply = {"reply_id","content","type":"user"|"dev","created_at":ms}
 */
package com.sohu.health.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Channels {

    private final ReplacementServer server;
    /** Pushes in order; the id of each is its index + 1. */
    private final List<JsonObject> pushes = new ArrayList<>();
    /** The installations each push is for: those subscribed to its channel when it was made. */
    private final List<Set<String>> recipients = new ArrayList<>();
    /** installation id -> its channels, as its last poll told them */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    /** Feedback conversations in the order they were first seen, each a list of replies. */
    private final Map<String, List<JsonObject>> conversations = new LinkedHashMap<>();
    private int nextDevReply = 1;
    private String lastUserReply;

    Channels(ReplacementServer server) {
        this.server = server;
        server.route("GET", "/sdk/push/poll", this::poll);
        server.route("GET", "/sdk/feedback/{conversation_id}/replies", this::replies);
        server.route("POST", "/sdk/feedback/{conversation_id}/replies", this::userReply);
    }

    /** For tests and the start class: a push on the channel; json is its data, e.g. {"articleId":12,"title":"…"}.
     *  It goes to the installations subscribed to the channel now. */
    public synchronized void push(String channel, String json) {
        JsonObject push = new JsonObject();
        push.addProperty("id", pushes.size() + 1);
        push.addProperty("channel", channel);
        push.addProperty("data", json);
        pushes.add(push);
        Set<String> to = new HashSet<>();
        for (Map.Entry<String, Set<String>> e : subscriptions.entrySet()) {
            if (e.getValue().contains(channel)) {
                to.add(e.getKey());
            }
        }
        recipients.add(to);
    }

    /** For tests: whether the installation's last poll named the channel. The app's installation id is in its
     *  SharedPreferences "avos_push", key "installation_id". */
    public synchronized boolean subscribed(String installationId, String channel) {
        Set<String> channels = subscriptions.get(installationId);
        return channels != null && channels.contains(channel);
    }

    /** For tests: a developer's reply in the newest feedback conversation (the one first seen last). */
    public synchronized void devReply(String text) {
        String newest = newestConversation();
        if (newest == null) {
            throw new IllegalStateException("no feedback conversation yet");
        }
        devReply(newest, text);
    }

    /** For tests: a developer's reply in the feedback conversation. */
    public synchronized void devReply(String conversationId, String text) {
        conversation(conversationId).add(reply("d" + nextDevReply++, text, "dev"));
    }

    /** For tests: the id of the newest feedback conversation, or null. */
    public synchronized String newestConversation() {
        String newest = null;
        for (String id : conversations.keySet()) {
            newest = id;
        }
        return newest;
    }

    /** For tests: the text of the last user reply received in any conversation, or null. */
    public synchronized String lastUserReply() {
        return lastUserReply;
    }

    // GET /sdk/push/poll?installation=I&channels=a,b&after=N
    private synchronized Object poll(Request r) {
        String installation = r.query("installation");
        String channels = r.query("channels");
        int after;
        try {
            after = Integer.parseInt(r.query("after"));
        } catch (NumberFormatException e) {
            return ReplacementServer.error(Accounts.BAD_PARAM, "参数错误");
        }
        if (installation == null || installation.isEmpty() || channels == null) {
            return ReplacementServer.error(Accounts.MISSING, "参数丢失");
        }
        Set<String> set = new HashSet<>();
        for (String channel : channels.split(",")) {
            if (!channel.isEmpty()) {
                set.add(channel);
            }
        }
        subscriptions.put(installation, set);
        JsonArray list = new JsonArray();
        for (int i = Math.max(after, 0); i < pushes.size(); i++) {
            if (recipients.get(i).contains(installation)) {
                list.add(pushes.get(i));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("last", pushes.size());
        data.add("pushes", list);
        return ReplacementServer.ok(data);
    }

    // GET /sdk/feedback/{conversation_id}/replies
    private synchronized Object replies(Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject reply : conversation(r.pathParam("conversation_id"))) {
            list.add(reply);
        }
        return ReplacementServer.ok(list);
    }

    // POST /sdk/feedback/{conversation_id}/replies, parts reply_id, content
    private synchronized Object userReply(Request r) {
        String replyId = r.part("reply_id");
        String content = r.part("content");
        if (replyId == null || content == null) {
            return ReplacementServer.error(Accounts.MISSING, "参数丢失");
        }
        List<JsonObject> replies = conversation(r.pathParam("conversation_id"));
        for (JsonObject reply : replies) {
            if (reply.get("reply_id").getAsString().equals(replyId)) {
                return ReplacementServer.ok(reply); // sent again after a lost answer
            }
        }
        JsonObject reply = reply(replyId, content, "user");
        replies.add(reply);
        lastUserReply = content;
        return ReplacementServer.ok(reply);
    }

    private List<JsonObject> conversation(String id) {
        return conversations.computeIfAbsent(id, k -> new ArrayList<>());
    }

    private static JsonObject reply(String replyId, String content, String type) {
        JsonObject reply = new JsonObject();
        reply.addProperty("reply_id", replyId);
        reply.addProperty("content", content);
        reply.addProperty("type", type);
        reply.addProperty("created_at", System.currentTimeMillis());
        return reply;
    }
}
