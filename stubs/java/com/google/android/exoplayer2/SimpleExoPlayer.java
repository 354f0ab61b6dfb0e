/*
 * Stand-in for ExoPlayer's player (SimpleExoPlayer).
 * It renders nothing: it loads the prepared source (fetching the file and reading its duration),
 * and keeps the player's state -- source, play-when-ready, position -- with the position running
 * on the system clock while playing; a plain source ends at its duration, a looping one starts over.
 */
package com.google.android.exoplayer2;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;

import java.io.IOException;

public class SimpleExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private ExtractorMediaSource source;
    private boolean looping;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long duration;
    private long position;
    private long clock = SystemClock.uptimeMillis();
    private int loads;

    /** Sets play-when-ready. */
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        settle();
        this.playWhenReady = playWhenReady;
    }

    /** Prepares a looping source. */
    public void prepare(LoopingMediaSource source) {
        prepare(source.getChildSource(), true);
    }

    /** Prepares a source that plays once. */
    public void prepare(ExtractorMediaSource source) {
        prepare(source, false);
    }

    /** Seeks to a position in ms. */
    public synchronized void seekTo(long positionMs) {
        settle();
        position = state == STATE_READY || state == STATE_ENDED ? Math.max(0, Math.min(positionMs, duration)) : positionMs;
        if (state == STATE_ENDED && position < duration) {
            state = STATE_READY;
        }
    }

    /** Stops playback and loading; the position stays. */
    public synchronized void stop() {
        settle();
        loads++;
        state = STATE_IDLE;
    }

    /** The current position in ms. */
    public synchronized long getCurrentPosition() {
        settle();
        return position;
    }

    public synchronized int getPlaybackState() {
        settle();
        return state;
    }

    private void prepare(final ExtractorMediaSource source, boolean looping) {
        final int load;
        synchronized (this) {
            settle();
            this.source = source;
            this.looping = looping;
            position = 0;
            state = STATE_BUFFERING;
            load = ++loads;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                long loaded;
                try {
                    loaded = source.load();
                } catch (IOException e) {
                    loaded = -1;
                }
                synchronized (SimpleExoPlayer.this) {
                    if (load == loads) {
                        settle();
                        duration = Math.max(0, loaded);
                        state = loaded < 0 ? STATE_IDLE : STATE_READY;
                        settle();
                    }
                }
            }
        }).start();
    }

    /** Moves the position on by the time played since the last call. */
    private void settle() {
        long now = SystemClock.uptimeMillis();
        if (playWhenReady && state == STATE_READY) {
            position += now - clock;
        }
        clock = now;
        if (state == STATE_READY && position >= duration) {
            if (looping && duration > 0) {
                position %= duration;
            } else {
                position = duration;
                state = STATE_ENDED;
            }
        }
    }
}
