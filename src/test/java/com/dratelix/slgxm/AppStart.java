/*
 * Runs MainActivity under Robolectric and prints what happens: the version text on the loading
 * screen, each dialog's text, every file written under the files folder, and the activity it ends
 * by starting. A loop of up to 3000 rounds, 10 ms apart, idles the main looper, taps button1 on
 * each new dialog that is showing and has one, and stops early on an ErrorDialog or once an
 * activity start is queued.
 */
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
import java.util.List;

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
        int seen = 0;
        for (int waited = 0; waited < 3000; waited++) {
            shadowOf(Looper.getMainLooper()).idle();
            // seen counts dialogs already handled, so each is printed and tapped once even though
            // getShownDialogs keeps every dialog ever shown.
            for (List<Dialog> shown = ShadowDialog.getShownDialogs(); seen < shown.size(); seen++) {
                Dialog dialog = shown.get(seen);
                System.out.println("dialog: " + Screen.text(dialog));
                if (dialog instanceof ErrorDialog) {
                    // Setting waited to 3000 ends the outer loop after this round, since an error
                    // dialog waits for a refresh tap that never comes.
                    waited = 3000;
                } else if (dialog.isShowing() && dialog.findViewById(android.R.id.button1) != null) {
                    tap(dialog, android.R.id.button1);
                }
            }
            // peek leaves the intent queued, so getNextStartedActivity below can still take it.
            if (shadowOf(activity).peekNextStartedActivity() != null) {
                break;
            }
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
