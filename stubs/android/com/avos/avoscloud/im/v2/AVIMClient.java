/*
 * Stand-in for the LeanCloud (AVOS Cloud) instant-messaging SDK (com.avos.avoscloud.im.v2), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One client per client id. While open it takes the messages of its id from the replacement server (a long poll of
 * /sdk/im/{client_id}/messages, resolved against the system property "health.host") and hands each one to the
 * handlers registered with AVIMMessageManager on the main thread. A client stays with the server it was opened
 * against: when "health.host" changes it stops taking messages until it is opened again.
 */
public class AVIMClient {

    private static final int WAIT_MS = 5000;
    private static final Map<String, AVIMClient> clients = new HashMap<>();

    private final String clientId;
    private boolean open;
    private boolean polling;
    private int session;
    private String host;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = clients.get(clientId);
        if (client == null) {
            client = new AVIMClient(clientId);
            clients.put(clientId, client);
        }
        return client;
    }

    public void open(final AVIMClientCallback callback) {
        // Unlike the LeanCloud SDK, which connects to LeanCloud's own cloud service, this stub
        // reads the server from the system property health.host at each open and talks to it over
        // plain HTTP, so opening fails with an AVIMException when that property is unset.
        final String openHost = System.getProperty("health.host");
        final int mySession;
        synchronized (this) {
            if (open && polling && openHost != null && openHost.equals(host)) {
                callBack(callback, null);
                return;
            }
            open = true;
            polling = true;
            host = openHost;
            mySession = ++session;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(openHost, "open", true);
                } catch (IOException e) {
                    synchronized (AVIMClient.this) {
                        if (session == mySession) {
                            open = false;
                            polling = false;
                        }
                    }
                    callBack(callback, new AVIMException("open failed: " + e, e));
                    return;
                }
                callBack(callback, null);
                // Messages come from repeated long-poll requests, each waiting up to WAIT_MS,
                // rather than being pushed by the server. The loop ends for good once health.host
                // no longer names the host this open used, which the LeanCloud SDK has no
                // counterpart for.
                while (current(openHost, mySession)) {
                    try {
                        JsonArray messages = request(openHost, "messages?wait=" + WAIT_MS, false)
                                .getAsJsonObject("data").getAsJsonArray("messages");
                        for (JsonElement m : messages) {
                            deliver(m.getAsJsonObject(), openHost, mySession);
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                            break;
                        }
                    }
                }
                synchronized (AVIMClient.this) {
                    if (session == mySession) {
                        polling = false;
                    }
                }
            }
        }, "AVIMClient-" + clientId);
        thread.setDaemon(true);
        thread.start();
    }

    public void close(final AVIMClientCallback callback) {
        final String closeHost;
        synchronized (this) {
            closeHost = host;
            open = false;
            polling = false;
            session++;
        }
        if (closeHost == null) {
            callBack(callback, null);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request(closeHost, "close", true);
                    callBack(callback, null);
                } catch (IOException e) {
                    callBack(callback, new AVIMException("close failed: " + e, e));
                }
            }
        }, "AVIMClient-close-" + clientId);
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized boolean current(String openHost, int mySession) {
        return open && session == mySession && openHost.equals(System.getProperty("health.host"));
    }

    private void callBack(final AVIMClientCallback callback, final AVIMException e) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(AVIMClient.this, e);
            }
        });
    }

    /** Hands the message on, on the main thread, unless the client has been closed by then. */
    private void deliver(JsonObject m, final String openHost, final int mySession) {
        final AVIMTypedMessage message;
        int type = m.get("type").getAsInt();
        switch (type) {
            case -1:
                message = new AVIMTextMessage();
                break;
            case -2:
                message = new AVIMImageMessage();
                break;
            case -3:
                message = new AVIMAudioMessage();
                break;
            default:
                message = new AVIMTypedMessage(type);
                break;
        }
        message.from = string(m, "from");
        message.timestamp = m.has("timestamp") ? m.get("timestamp").getAsLong() : System.currentTimeMillis();
        message.text = string(m, "text");
        message.fileUrl = string(m, "file_url");
        Map<String, Object> attrs = new LinkedHashMap<>();
        if (m.has("attrs") && m.get("attrs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : m.getAsJsonObject("attrs").entrySet()) {
                attrs.put(e.getKey(), value(e.getValue()));
            }
        }
        message.attrs = attrs;
        final AVIMConversation conversation = new AVIMConversation(string(m, "conversation_id"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current(openHost, mySession)) {
                    AVIMMessageManager.dispatch(message, conversation, AVIMClient.this);
                }
            }
        });
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** JSON to plain Java values; whole numbers that fit an int become Integer, larger ones Long. */
    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), value(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(value(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String s = p.getAsString();
            if (s.matches("-?\\d+")) {
                try {
                    long l = Long.parseLong(s);
                    if (l == (int) l) {
                        return Integer.valueOf((int) l);
                    }
                    return Long.valueOf(l);
                } catch (NumberFormatException ignored) {
                    // too long for a long: falls through to double
                }
            }
            return p.getAsDouble();
        }
        return p.getAsString();
    }

    /** POST (open, close) or GET (messages) /sdk/im/{client_id}/action; the JSON answer, which must have code 0. */
    private JsonObject request(String openHost, String action, boolean post) throws IOException {
        if (openHost == null) {
            throw new IOException("no server: the system property health.host is not set");
        }
        URL url = new URL(new URL(openHost), "/sdk/im/" + URLEncoder.encode(clientId, "UTF-8") + "/" + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(WAIT_MS + 10000);
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            JsonObject answer = JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
            if (answer.get("code").getAsInt() != 0) {
                throw new IOException("code " + answer.get("code") + " from " + url);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
