/*
 * Stand-in for the voice engine, which no registry serves. Like the engine, it queues the result of
 * each operation as an event and delivers the events to the delegate only from Poll().
 */
package com.gme.TMG;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ITMGContext {
    public static final int ALREADY_INITIALISED = 1003;
    public static final int INVALID_ARGUMENT = 1004;
    private static ITMGContext instance;
    private final ConcurrentLinkedQueue<Object[]> events = new ConcurrentLinkedQueue<>();
    private final ITMGPTT ptt = new ITMGPTT(this);
    private ITMGDelegate delegate;
    private boolean initialised;

    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVNET_TYPE_PTT_RECORD_COMPLETE,
        ITMG_MAIN_EVNET_TYPE_PTT_PLAY_COMPLETE,
        ITMG_MAIN_EVNET_TYPE_PTT_UPLOAD_COMPLETE,
        ITMG_MAIN_EVNET_TYPE_PTT_DOWNLOAD_COMPLETE,
        ITMG_MAIN_EVNET_TYPE_PTT_SPEECH2TEXT_COMPLETE
    }

    public interface ITMGDelegate {
        void OnEvent(ITMG_MAIN_EVENT_TYPE eventType, Intent data);
    }

    /** One engine a process; the context is not needed once it exists. */
    public static synchronized ITMGContext GetInstance(Context context) {
        if (instance == null) {
            instance = new ITMGContext();
        }
        return instance;
    }

    public void SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
    }

    public synchronized int Init(String appid, String openid) {
        if (appid == null || appid.isEmpty() || openid == null || openid.isEmpty()) {
            return INVALID_ARGUMENT;
        }
        if (initialised) {
            return ALREADY_INITIALISED;
        }
        initialised = true;
        return 0;
    }

    public synchronized int Uninit() {
        initialised = false;
        ptt.authBuffer = null;
        return 0;
    }

    /** Hands every queued event to the delegate, on the calling thread. */
    public void Poll() {
        Object[] event;
        while ((event = events.poll()) != null) {
            if (delegate != null) {
                delegate.OnEvent((ITMG_MAIN_EVENT_TYPE) event[0], (Intent) event[1]);
            }
        }
    }

    public ITMGPTT GetPTT() {
        return ptt;
    }

    void queue(ITMG_MAIN_EVENT_TYPE type, Intent data) {
        events.add(new Object[]{type, data});
    }
}
