package com.wm.sdk.update.utils;

import android.view.View;
import android.view.Window;

public class PublicUtils {

    /** Hides the navigation bar; a swipe shows it for a moment (immersive sticky). */
    public static void hideBottomUIMenu(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
