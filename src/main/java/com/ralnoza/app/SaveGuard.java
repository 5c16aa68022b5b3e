package com.ralnoza.app;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

/**
 * An in-flight gate that disables a save button (and ignores repeat begins) until the
 * save ends or 1.5 s pass, so a double tap can't save twice.
 */
public class SaveGuard {
    /**
     * A single static flag, so only one save can be in flight at a time across all buttons.
     */
    private static boolean inFlight = false;

    /** true: proceed (auto-recovers after ~1.5s); false: a save is already in flight. */
    public static synchronized boolean begin(final View btn) {
        if (inFlight) return false;
        inFlight = true;
        if (btn != null) btn.setEnabled(false);
        // The timer clears the gate after 1.5 s even if the save is still running.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() { end(btn); }
        }, 1500);
        return true;
    }
    /** re-enable after the operation (also called from the timer). */
    public static synchronized void end(View btn) {
        inFlight = false;
        if (btn != null) btn.setEnabled(true);
    }
    /** is a save already in flight. */
    public static boolean inFlight() { return inFlight; }

    /**
     * Wrap a save UI handler so it disables the button, runs, and always re-enables.
     * (Call from the UI thread. If a save is in flight the click is ignored.)
     */
    public static void wrap(Button btn, Runnable write) {
        if (!begin(btn)) return;
        // The finally block re-enables the button even if the write throws. The later timer call
        // to end repeats the same reset.
        try { write.run(); } finally { end(btn); }
    }
}
