/*
 * Counts elapsed seconds with a Handler on the main looper. start() posts one Runnable a second
 * ahead, and each run adds one to the count, reports it to the tick listener and posts itself
 * again, until a positive finish count is reached. Listeners and the finish count are plain fields
 * read on every tick, so a change takes effect at the next tick.
 */
package com.obmevio.android;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds on the UI thread; with finish seconds above 0 it stops itself there and calls the
 * end listener.
 */
public class SimpleTimer {
    public interface OnTickListener {
        void onTick(long seconds);
    }

    public interface OnEndListener {
        void onEnd();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long finishSeconds;
    private long seconds;
    private OnTickListener onTickListener;
    private OnEndListener onEndListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            if (onTickListener != null) {
                onTickListener.onTick(seconds);
            }
            // With finishSeconds 3 the ticks report 1, 2 and 3; at 3 the end listener runs and
            // nothing more is posted. A finish count of 0 or less never ends the timer, so stop()
            // has to be called.
            if (finishSeconds > 0 && seconds >= finishSeconds) {
                if (onEndListener != null) {
                    onEndListener.onEnd();
                }
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public SimpleTimer() {
        this(0);
    }

    public SimpleTimer(long finishSeconds) {
        this.finishSeconds = finishSeconds;
    }

    /**
     * Starts counting from 0; a running count is restarted.
     */
    public void start() {
        // Removing a pending tick first keeps a restart from leaving two chains of ticks running,
        // which would count twice per second.
        handler.removeCallbacks(tick);
        seconds = 0;
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    public void setFinishSeconds(long finishSeconds) {
        this.finishSeconds = finishSeconds;
    }

    public void setOnTickListener(OnTickListener listener) {
        this.onTickListener = listener;
    }

    public void setOnEndListener(OnEndListener listener) {
        this.onEndListener = listener;
    }
}
