/*
 * Wraps one MediaPlayer, which is reset, given a new source and prepared asynchronously for each
 * play. onPrepared starts playback and the first progress tick. The tick reposts itself on the
 * main handler while playing and stops once playback is not running; stop() also removes it.
 * mPrepared guards the calls made before preparation completes.
 */
package com.zendeza.cloud.widgets;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Plays a recorded voice, from a URL or a file, and reports the progress about every 200 ms on the
 * main thread while it plays. The same player may play again after {@link #stop()}.
 */
public class Player implements MediaPlayer.OnPreparedListener {

    private static final String TAG = Player.class.getSimpleName();
    private static final long PROGRESS_INTERVAL_MS = 200;

    public interface OnProgressListener {
        void onProgress(int position, int duration);
    }

    public MediaPlayer mediaPlayer;
    private OnProgressListener mOnProgressListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mPrepared;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            // mPrepared is checked first so isPlaying is not called on a reset player. The tick
            // stops reposting when playback ends or pauses.
            if (mPrepared && mediaPlayer.isPlaying()) {
                // A non-positive duration is not reported.
                if (mOnProgressListener != null && mediaPlayer.getDuration() > 0) {
                    mOnProgressListener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public Player() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
    }

    public void setOnProgressListener(OnProgressListener listener) {
        mOnProgressListener = listener;
    }

    public void playUrl(String url) {
        play(url);
    }

    public void playUrl(File file) {
        play(file == null ? null : file.getAbsolutePath());
    }

    private void play(String source) {
        // Resetting first is what lets one MediaPlayer take a new data source; a null source only
        // stops playback.
        stop();
        if (source == null) {
            return;
        }
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + source, e);
            // A failed source leaves the player reset and ready for the next one.
            mediaPlayer.reset();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        mp.start();
        mHandler.post(mProgressTask);
    }

    public boolean isPlaying() {
        try {
            return mPrepared && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Stops playback and makes the player ready for the next source.
     */
    public void stop() {
        // The tick is removed before reset, so no tick runs against a reset player.
        mHandler.removeCallbacks(mProgressTask);
        mPrepared = false;
        try {
            mediaPlayer.reset();
        } catch (IllegalStateException e) {
            Log.w(TAG, "reset failed", e);
        }
    }
}
