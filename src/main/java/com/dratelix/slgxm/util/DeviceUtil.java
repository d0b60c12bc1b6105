/*
 * Holds, in one shared instance, the screen density and the top and bottom display-cutout insets
 * in pixels; initNotchParams fills them and the getters read them back. The insets are read in a
 * task posted to the decor view, so they arrive after initNotchParams returns, and a getter called
 * straight after it can still return 0.
 */
package com.dratelix.slgxm.util;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class DeviceUtil {
    private static final DeviceUtil instance = new DeviceUtil();
    private int marginTop;
    private int marginBottom;
    /**
     * Stays 1 until initNotchParams reads the real density, e.g. 3.0 on a 480 dpi screen (480 /
     * 160).
     */
    private float dpr = 1;

    public static DeviceUtil getInstance() {
        return instance;
    }

    /**
     * Keeps the display density, and the display cutout's safe insets (px) once the window is
     * attached and has them; without a cutout both margins stay 0.
     */
    public void initNotchParams(Activity activity) {
        dpr = activity.getResources().getDisplayMetrics().density;
        // Cutout insets exist only from API 28 (P), so older devices keep both margins at 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        decorView.post(new Runnable() {
            @Override
            public void run() {
                // getRootWindowInsets returns null while the view is not attached, hence the null
                // guard before asking for the cutout.
                WindowInsets insets = decorView.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout != null) {
                    marginTop = cutout.getSafeInsetTop();
                    marginBottom = cutout.getSafeInsetBottom();
                }
            }
        });
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public float getDpr() {
        return dpr;
    }
}
