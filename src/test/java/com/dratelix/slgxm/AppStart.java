package com.dratelix.slgxm;

import static com.dratelix.slgxm.Screen.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dratelix.slgxm.util.ErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The app's start (see README), not a test: MainActivity in Robolectric, its host, against the
 * platform server that the serverurl asset names, tapping agree in each dialog as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("loading screen: " + ((TextView) activity.findViewById(R.id.localVersionTextView)).getText());
        Dialog seen = null;
        for (int waited = 0; shadowOf(activity).peekNextStartedActivity() == null && waited < 3000; waited++) {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != seen) {
                seen = latest;
                System.out.println("dialog: " + Screen.text(latest));
                if (latest instanceof ErrorDialog) {
                    break;
                }
                if (latest.findViewById(android.R.id.button1) != null) {
                    tap(latest, android.R.id.button1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print(activity.getFilesDir());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("ended in: " + (next == null ? "the loading screen" : next + " " + next.getExtras()));
    }

    private static void print(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                print(child);
            }
        } else {
            System.out.println("written: " + file + " (" + file.length() + " bytes)");
        }
    }
}
