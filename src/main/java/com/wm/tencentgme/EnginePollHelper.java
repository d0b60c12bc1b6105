package com.wm.tencentgme;

import android.os.Handler;
import android.os.Looper;

import com.gme.TMG.ITMGContext;

/**
 * Polls the voice engine on the main thread: the engine delivers its queued events only from
 * Poll(), so without this no callback ever fires.
 */
public class EnginePollHelper {
    private static final long POLL_INTERVAL_MS = 33;
    private static EnginePollHelper instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // The context is only needed to create the engine, which preperInit has done.
            ITMGContext.GetInstance(null).Poll();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    /** Starts polling; a second call restarts it, so there is never more than one loop. */
    public static synchronized void createEnginePollHelper() {
        if (instance == null) {
            instance = new EnginePollHelper();
        }
        instance.handler.removeCallbacks(instance.poll);
        instance.handler.post(instance.poll);
    }
}
