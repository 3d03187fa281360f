/*
 * Stand-in for LeanCloud's push (com.avos.avoscloud.PushService), written for this project from its callers.
 * It is not the vendor's code. It takes pushes from the replacement server (stubs/server, /sdk/push/poll).
 */
package com.avos.avoscloud;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Keeps this installation's channel subscriptions in the app's preferences and, on a background thread, polls the
 * server every second: each poll tells the server the subscribed channels and takes the pushes made for this
 * installation since the last one. A push on a channel that is still subscribed shows a notification whose tap
 * opens the channel's activity with the extra "com.avos.avoscloud.Data" = the push's JSON text.
 */
public class PushService {

    private static final String PREFS = "avos_push";
    private static final String KEY_INSTALLATION = "installation_id";
    /** Highest push id taken. */
    private static final String KEY_CURSOR = "cursor";
    /** "channel:" + name -> activity class name of a subscribed channel. */
    private static final String KEY_CHANNEL = "channel:";
    private static final long POLL_INTERVAL_MS = 1000;

    private static final Object LOCK = new Object();
    private static Context appContext;
    private static Thread poller;
    /** A subscription changed since the running poll was sent. */
    private static boolean changed;

    public static void subscribe(Context context, String channel, Class<? extends Activity> defaultActivity) {
        synchronized (LOCK) {
            appContext = context.getApplicationContext();
            installation();
            prefs().edit().putString(KEY_CHANNEL + channel, defaultActivity.getName()).commit();
            pollNow();
        }
    }

    public static void unsubscribe(Context context, String channel) {
        synchronized (LOCK) {
            appContext = context.getApplicationContext();
            installation();
            prefs().edit().remove(KEY_CHANNEL + channel).commit();
            pollNow();
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** This installation's id, made on first use. Called holding LOCK. */
    private static String installation() {
        String installation = prefs().getString(KEY_INSTALLATION, null);
        if (installation == null) {
            installation = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_INSTALLATION, installation).commit();
        }
        return installation;
    }

    /** Starts the poller, or wakes it so the server hears of the change at once. Called holding LOCK. */
    private static void pollNow() {
        changed = true;
        if (poller != null) {
            LOCK.notifyAll();
            return;
        }
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        pollOnce();
                    } catch (Exception e) {
                        // no server yet, or a broken answer: the next round tries again
                    }
                    synchronized (LOCK) {
                        try {
                            if (!changed) {
                                LOCK.wait(POLL_INTERVAL_MS);
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }, "PushService");
        poller.setDaemon(true);
        poller.start();
    }

    private static void pollOnce() throws Exception {
        String installation;
        StringBuilder channels = new StringBuilder();
        long after;
        synchronized (LOCK) {
            changed = false;
            SharedPreferences prefs = prefs();
            installation = installation();
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(KEY_CHANNEL)) {
                    channels.append(channels.length() > 0 ? "," : "").append(key.substring(KEY_CHANNEL.length()));
                }
            }
            after = prefs.getLong(KEY_CURSOR, 0);
        }
        URL url = new URL(new URL(System.getProperty("health.host")), "/sdk/push/poll?installation="
                + URLEncoder.encode(installation, "UTF-8") + "&channels=" + URLEncoder.encode(channels.toString(), "UTF-8")
                + "&after=" + after);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        JSONObject answer;
        try {
            answer = new JSONObject(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
        if (answer.getInt("code") != 0) {
            throw new IllegalStateException(answer.toString());
        }
        JSONObject data = answer.getJSONObject("data");
        JSONArray pushes = data.getJSONArray("pushes");
        synchronized (LOCK) {
            SharedPreferences prefs = prefs();
            for (int i = 0; i < pushes.length(); i++) {
                JSONObject push = pushes.getJSONObject(i);
                String activity = prefs.getString(KEY_CHANNEL + push.getString("channel"), null);
                if (activity != null) {
                    show(appContext, activity, push.getInt("id"), push.getString("data"));
                }
            }
            prefs.edit().putLong(KEY_CURSOR, data.getLong("last")).commit();
        }
    }

    /** Posts the notification on the main thread. */
    private static void show(final Context context, final String activity, final int id, final String json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                String text = title;
                try {
                    text = new JSONObject(json).optString("title", title);
                } catch (Exception e) {
                    // not a JSON object: the app's name stands as the text
                }
                Intent intent = new Intent();
                intent.setClassName(context, activity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.avos.avoscloud.Data", json);
                PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(context)
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setTicker(text)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .build();
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(PREFS, id, notification);
            }
        });
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
