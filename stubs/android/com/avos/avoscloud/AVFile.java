/*
 * Stand-in for the LeanCloud (AVOS Cloud) Android SDK (com.avos.avoscloud), written for this project
 * from its callers. It is not the vendor's code.
 */
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A local file uploaded to the replacement server's file store (POST /sdk/files?name=..., resolved against the
 * system property "health.host"). After a successful save getUrl() is the served URL, which ends in /<id>.<ext>.
 */
public class AVFile {

    private final String name;
    private final String localPath;
    private volatile String url;

    private AVFile(String name, String localPath) {
        this.name = name;
        this.localPath = localPath;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        if (absoluteLocalPath == null || !new File(absoluteLocalPath).isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        return new AVFile(name, absoluteLocalPath);
    }

    /** Uploads on a background thread, then calls back on the main thread (e null on success). */
    public void saveInBackground(final SaveCallback callback) {
        final String host = System.getProperty("health.host");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    url = upload(host);
                } catch (AVException e) {
                    error = e;
                } catch (IOException e) {
                    error = new AVException(-1, "upload failed: " + e);
                }
                final AVException result = error;
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(result);
                        }
                    });
                }
            }
        }, "AVFile-upload");
        thread.setDaemon(true);
        thread.start();
    }

    /** The served URL once saved, otherwise null. */
    public String getUrl() {
        return url;
    }

    /** The served URL of an image scaled to fit in (scaleToFit) or to fill and cut to width x height. */
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        if (url == null) {
            return null;
        }
        return url + "?thumb=" + width + "x" + height + (scaleToFit ? "" : "&crop=1");
    }

    private String upload(String host) throws IOException, AVException {
        if (host == null) {
            throw new AVException(-1, "no server: the system property health.host is not set");
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(localPath);
        try {
            copy(in, file);
        } finally {
            in.close();
        }
        URL target = new URL(new URL(host), "/sdk/files?name=" + URLEncoder.encode(name, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(file.size());
            OutputStream out = connection.getOutputStream();
            file.writeTo(out);
            out.close();
            if (connection.getResponseCode() != 200) {
                throw new AVException(connection.getResponseCode(), "HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream answerIn = connection.getInputStream();
            copy(answerIn, body);
            answerIn.close();
            JsonObject answer = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
            int code = answer.get("code").getAsInt();
            if (code != 0) {
                throw new AVException(code, answer.has("msg") ? answer.get("msg").getAsString() : "code " + code);
            }
            return answer.getAsJsonObject("data").get("url").getAsString();
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
