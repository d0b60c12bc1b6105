package com.dratelix.slgxm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Drives the main thread while the app's worker threads and the server answer, as a user waits. */
public final class Screen {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Counted in real sleeps: the test's clock is Robolectric's and stands still.
        for (int waited = 0; !condition.getAsBoolean(); waited++) {
            if (waited > 2000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The newest dialog, once it differs from before. */
    static Dialog nextDialog(Dialog before) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** button1 is agree (positive), button2 cancel or refuse. */
    static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Screen() {
    }
}
