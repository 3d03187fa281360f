/*
 * Holds the MediaRecorder settings for voice recordings (default source and output format, AAC
 * encoder) and builds each recording's file path from its id under the app's private files
 * directory.
 */
package com.sohu.health.util;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

public class AudioHelper {
    private static final String DIR_PATH = File.separator + "record"
            + File.separator;
    public static final String EXTENSION = ".aac";

    public static final int SOURCE = MediaRecorder.AudioSource.DEFAULT;
    public static final int OUTPUT_FORMAT = MediaRecorder.OutputFormat.DEFAULT;
    public static final int ENCODER = MediaRecorder.AudioEncoder.AAC;

    /**
     * For id "42" this gives <filesDir>/record/42.aac; the record directory is not created here.
     */
    public static String getAudioPath(Context context, String id) {
        String audioPath = context.getFilesDir().toString() + DIR_PATH
                + id + EXTENSION;
        return audioPath;
    }

}
