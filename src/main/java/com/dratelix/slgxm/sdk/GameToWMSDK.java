package com.dratelix.slgxm.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class GameToWMSDK {
    private static final GameToWMSDK instance = new GameToWMSDK();

    public static GameToWMSDK getInstance() {
        return instance;
    }

    /**
     * Opens the url in the browser. Callers may be on a worker thread, so the start is posted to
     * the UI thread.
     */
    public void toSDKOpenUrl(final Activity activity, final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
