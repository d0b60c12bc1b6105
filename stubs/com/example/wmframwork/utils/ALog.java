/* Stand-in for the publisher SDK's logger (see WMSDK). */
package com.example.wmframwork.utils;

import android.util.Log;

public class ALog {
    public static void d(String message) {
        Log.d("ALog", message);
    }
}
