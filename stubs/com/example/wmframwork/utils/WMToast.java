/* Stand-in for the publisher SDK's toast (see WMSDK). */
package com.example.wmframwork.utils;

import android.content.Context;
import android.widget.Toast;

public class WMToast {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
