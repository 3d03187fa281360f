/*
 * Process-wide playback of local audio files, plus a separate player for a bundled notification
 * tone. play toggles: asking for the file that is already playing stops it, while any other
 * existing file resets the player and starts once asynchronous preparation completes. curAudioPath
 * and curAudioId describe the current file and are cleared whenever the player is reset.
 * isPlayingThisFile compares them by the id FileUtil derives from a path or URL. release frees the
 * player, and the next play or setOnCompletionListener call rebuilds it through initPlayer.
 */
package com.sohu.health.qanda;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.sohu.health.util.DebugLog;
import com.sohu.health.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {
    private String curAudioPath = "";
    private String curAudioId = "";

    private MediaPlayer player = null;
    private MediaPlayer tonePlayer = null; // 用于播放提示音
    private MediaPlayer.OnCompletionListener onCompletionListener = null;

    private AudioManager audioManager = null;

    private Context context;

    public static AudioPlayer instance = null;
    /**
     * Lazy double-checked singleton that keeps the application context, so the caller's activity
     * is not retained.
     */
    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    instance = new AudioPlayer(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AudioPlayer(Context context) {
        this.context = context;
        initPlayer();
    }

    /**
     * Recreates the player after release(), with the completion listener set earlier.
     */
    private void initPlayer() {
        if (player == null) {
            curAudioPath = "";
            curAudioId = "";
            player = new MediaPlayer();
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(onCompletionListener);
            // Playback starts here because play only calls prepareAsync.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                }
            });
            // An error resets the player and clears the current file; returning false lets
            // MediaPlayer go on to call the completion listener.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stop();
                    return false;
                }
            });
        }
    }

    public boolean play(String audioPath) {
        initPlayer();
        boolean isPlay;
        // The same path while it is playing counts as a second tap and stops playback instead of
        // restarting it.
        if (curAudioPath.equals(audioPath) && player.isPlaying()) {
            stop();
            isPlay = false;
        }
        else {
            File audio = new File(audioPath);
            if (audio.exists()) {
                try {
                    // reset() returns the player to idle, the only state where setDataSource is
                    // allowed again.
                    stop();
                    DebugLog.i("play audio : " + audioPath + ", length: " + audio.length());
                    Uri uri = Uri.parse("file://" + audioPath);
                    player.setDataSource(context, uri);
                    player.prepareAsync();
                    // A true result means preparation has begun, not that sound is playing yet;
                    // isPlayingThisFile stays false until onPrepared starts the player.
                    curAudioPath = audioPath;
                    curAudioId = FileUtil.getIdFormPathOrUrl(audioPath);
                    isPlay = true;
                } catch (Exception e) {
                    // Clears the current file so that nothing reports as playing after a failed
                    // setup.
                    e.printStackTrace();
                    isPlay = false;
                    curAudioPath = "";
                    curAudioId = "";
                }
            } else {
                DebugLog.i("Audio file not exists");
                isPlay = false;
            }
        }
        DebugLog.i("AudioPlayer isPlay :" + isPlay);
        return isPlay;
    }

    public boolean isPlayingThisFile(String audioPathOrUrl) {
        if (this.player == null) {
            return false;
        } else {
            // Compares derived ids, so a path and a URL match whenever getIdFormPathOrUrl maps
            // them to the same id.
            String audioId = FileUtil.getIdFormPathOrUrl(audioPathOrUrl);
            if (!curAudioId.equals(audioId) || !this.player.isPlaying()) {
                return false;
            }
        }
        return true;
    }

    public void stopIfPlayingThisAudio(String audioPath) {
        if (isPlayingThisFile(audioPath))
            stop();
    }

    public void stop() {
        if (this.player != null) {
            this.player.reset();
            curAudioPath = "";
            curAudioId = "";
        }
    }

    /**
     * The completion listener and the tone player survive release; curAudioPath and curAudioId are
     * cleared when initPlayer next rebuilds the player.
     */
    public void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Stored so that a player rebuilt after release gets it too; initPlayer makes sure a player
     * exists to attach it to.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
        initPlayer();
        this.player.setOnCompletionListener(onCompletionListener);
    }

    public boolean isPlaying() {
        return this.player == null ? false : this.player.isPlaying();
    }

    /**
     * The first call loads the bundled asset and plays it once prepared; later calls replay the
     * already-prepared tone with start().
     */
    public void playNotifyTone() {
        if (tonePlayer == null) {
            tonePlayer = new MediaPlayer();
            tonePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    tonePlayer.start();
                }
            });
            try {
                AssetFileDescriptor afd = context.getAssets().openFd("play_completed.mp3");
                tonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tonePlayer.prepareAsync();
        } else {
            tonePlayer.start();
        }
    }
}
