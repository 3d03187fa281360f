/*
 * Process-wide recorder that writes AAC audio to a new file in the cache directory, named by
 * timestamp. Each MediaRecorder serves a single recording. stopAndRelease discards it, and the
 * next start builds a new one with a new output path, which getOutputFilePath then returns. start
 * reports success only if the output file exists and is non-empty after starting.
 */
package com.sohu.health.qanda;

import android.content.Context;
import android.media.MediaRecorder;

import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;

import java.io.File;
import java.util.Date;

public class AudioRecorder {
    private MediaRecorder recorder = null;
    private String outputFilePath = "";
    private boolean isRecording = false;

    private Context context;
    public static AudioRecorder instance;

    /**
     * Lazy double-checked singleton that keeps the application context; the constructor already
     * prepares the first recorder.
     */
    public static AudioRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AudioRecorder(Context context) {
        this.context = context;
        initRecorder();
    }

    private void initRecorder() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // The millisecond timestamp gives each new recorder its own file, in the form
        // <cacheDir>/<millis>.aac.
        outputFilePath = context.getCacheDir() + File.separator + (String.valueOf(new Date().getTime()) + ".aac");
        recorder.setOutputFile(outputFilePath);
    }

    public boolean start() {
        if (recorder == null) {
            initRecorder();
        }
        try {
            recorder.prepare();
            recorder.start();
            DebugLog.i("recorder start");
        } catch (Exception e) {
            e.printStackTrace();
            // A failed prepare or start releases the recorder; the file check below still runs and
            // decides the result.
            stopAndRelease();
            isRecording = false;
        }

        // an empty or missing output file means recording did not actually start
        File f = new File(outputFilePath);
        if (f.exists() && f.length() != 0) {
            isRecording = true;
        } else {
            // Any file left at outputFilePath stays on disk; only the recorder is dropped.
            stopAndRelease();
            ToastUtil.showMessage(context, "录音失败，请检查系统权限设置");
            isRecording = false;
        }

        return isRecording;
    }

    /**
     * Clears the flag on every call, but resets and releases the recorder only while one exists.
     */
    public void stopAndRelease() {
        isRecording = false;
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            DebugLog.i("recorder stopAndRelease");
        }
    }

    /**
     * Still returns the last path after stopAndRelease, so the finished recording can be read from
     * there.
     */
    String getOutputFilePath() {
        return outputFilePath;
    }

    public boolean isRecording() {
        return isRecording;
    }

}
