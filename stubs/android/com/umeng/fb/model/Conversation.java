/*
 * Stand-in for Umeng feedback (com.umeng.fb), written for this project from its callers.
 * It is not the vendor's code. It talks to the replacement server (stubs/server, /sdk/feedback/...).
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The device's feedback conversation. Its id and replies are kept in the app's preferences; sync() sends the user
 * replies not yet sent and fetches the developers' replies. Syncs run one at a time on a background thread.
 */
public class Conversation {

    private static final String PREFS = "umeng_fb";
    private static final String KEY_ID = "conversation_id";
    private static final String KEY_REPLIES = "replies";
    private static final Object LOCK = new Object();
    private static final ExecutorService SYNC = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FeedbackSync");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Context mContext;
    private final String mId;
    private final List<Reply> mReplies;

    private Conversation(Context context, String id) {
        mContext = context;
        mId = id;
        mReplies = load(context);
    }

    /** The device's conversation; its id is made on first use and kept. */
    public static Conversation ofDevice(Context context) {
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return new Conversation(context, id);
        }
    }

    public String getId() {
        return mId;
    }

    /** The replies in order, the user's and the developers'; updated by addUserReply and after each sync. */
    public List<Reply> getReplyList() {
        return mReplies;
    }

    /** Adds a user reply; the next sync sends it. */
    public void addUserReply(String content) {
        Reply reply = new Reply(UUID.randomUUID().toString(), content, Reply.TYPE_USER,
                System.currentTimeMillis(), Reply.STATUS_NOT_SENT);
        synchronized (LOCK) {
            List<Reply> stored = load(mContext);
            stored.add(reply);
            save(mContext, stored);
        }
        mReplies.add(reply);
    }

    /** Sends unsent user replies and fetches the developers' replies; listener (may be null) hears on the main
     *  thread. Developer replies count as new until a sync with a listener has reported them. */
    public void sync(final SyncListener listener) {
        SYNC.execute(new Runnable() {
            @Override
            public void run() {
                final List<Reply> sent = new ArrayList<>();
                final List<Reply> received = new ArrayList<>();
                try {
                    List<Reply> unsent = new ArrayList<>();
                    synchronized (LOCK) {
                        for (Reply reply : load(mContext)) {
                            if (Reply.STATUS_NOT_SENT.equals(reply.status)) {
                                unsent.add(reply);
                            }
                        }
                    }
                    for (Reply reply : unsent) {
                        Map<String, String> form = new HashMap<>();
                        form.put("reply_id", reply.replyId);
                        form.put("content", reply.content);
                        sent.add(fromJson(request("POST", form).getJSONObject("data"), Reply.STATUS_SENT));
                    }
                    JSONArray onServer = request("GET", null).getJSONArray("data");
                    synchronized (LOCK) {
                        List<Reply> stored = load(mContext);
                        Map<String, Reply> known = new HashMap<>();
                        for (Reply reply : stored) {
                            known.put(reply.replyId, reply);
                        }
                        List<Reply> merged = new ArrayList<>();
                        for (int i = 0; i < onServer.length(); i++) {
                            Reply reply = fromJson(onServer.getJSONObject(i), Reply.STATUS_SENT);
                            Reply old = known.remove(reply.replyId);
                            if (Reply.TYPE_DEV.equals(reply.type)) {
                                reply.status = old != null ? old.status : Reply.STATUS_NEW;
                                if (listener != null && Reply.STATUS_NEW.equals(reply.status)) {
                                    reply.status = Reply.STATUS_READ;
                                    received.add(reply);
                                }
                            }
                            merged.add(reply);
                        }
                        // user replies added while this sync ran, or not accepted by the server
                        for (Reply reply : stored) {
                            if (known.containsKey(reply.replyId)) {
                                merged.add(reply);
                            }
                        }
                        save(mContext, merged);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LOCK) {
                            mReplies.clear();
                            mReplies.addAll(load(mContext));
                        }
                        if (listener != null) {
                            listener.onSendUserReply(sent);
                            listener.onReceiveDevReply(received);
                        }
                    }
                });
            }
        });
    }

    /** GET or POST (url-encoded form) on /sdk/feedback/{id}/replies of the replacement server. */
    private JSONObject request(String method, Map<String, String> form) throws Exception {
        // The base URL comes from the health.host system property, so replies go to that host's
        // /sdk/feedback path; the Umeng SDK sends feedback to Umeng's own service instead.
        URL url = new URL(new URL(System.getProperty("health.host")),
                "/sdk/feedback/" + URLEncoder.encode(mId, "UTF-8") + "/replies");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        try {
            if (form != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> e : form.entrySet()) {
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
            if (answer.getInt("code") != 0) {
                throw new IllegalStateException(answer.toString());
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static Reply fromJson(JSONObject o, String status) throws JSONException {
        return new Reply(o.getString("reply_id"), o.getString("content"), o.getString("type"),
                o.getLong("created_at"), o.optString("status", status));
    }

    private static List<Reply> load(Context context) {
        List<Reply> replies = new ArrayList<>();
        String text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REPLIES, "[]");
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                replies.add(fromJson(array.getJSONObject(i), Reply.STATUS_SENT));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return replies;
    }

    private static void save(Context context, List<Reply> replies) {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : replies) {
                JSONObject o = new JSONObject();
                o.put("reply_id", reply.replyId);
                o.put("content", reply.content);
                o.put("type", reply.type);
                o.put("created_at", reply.createdAt);
                o.put("status", reply.status);
                array.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REPLIES, array.toString())
                .commit();
    }
}
