package com.weldenor.commoninterface.models;

import android.os.Handler;

/**
 * A Runnable that can be cancelled after it is posted; run does nothing once killed.
 */
public abstract class KillableRunnable implements Runnable {
    
    private boolean isKilled = false;
    
    @Override
    public final void run() {
        if (!isKilled) {
            doWork();
        }
    }
    
    protected abstract void doWork();
    
    public void kill() {
        isKilled = true;
    }

    public void resetAndRun(Handler handler) {
        resetAndRun(handler, 0);
    }

    public void resetAndRun(Handler handler, int delayMillis) {
        // Clears the kill flag first so a runnable killed earlier runs again when reposted; a
        // pending post is dropped, so the runnable never runs in two loops.
        isKilled = false;
        handler.removeCallbacks(this);
        handler.postDelayed(this, delayMillis);
    }

    public boolean isKilled() {
        return isKilled;
    }
}
