/*
 * Static helpers for the bundled assets, the app's own package version and plain files. Each
 * helper turns its checked exception into a fallback value ("" text, false, 0 or "") instead of
 * throwing, so callers test the result rather than catch. getServerUrl is readAssetsTxt on one
 * fixed asset name, and all text is read and written as UTF-8.
 */
package com.dratelix.slgxm.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class WMWEBWMFileUtils {
    private static final String TAG = "WMWEBWMFileUtils";
    /** The asset that holds the platform server's base URL. */
    private static final String SERVER_URL_ASSET = "serverurl";

    /** The asset's text, trimmed; "" when it can't be read. */
    public static String readAssetsTxt(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // trim drops surrounding whitespace, so an asset whose last line ends in a newline
            // yields the text without it.
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        } catch (IOException e) {
            Log.e(TAG, "readAssetsTxt " + name + ": " + e.getMessage());
            return "";
        }
    }

    public static boolean isAssetsFileExists(Context context, String path) {
        // Opening is the whole existence check: the stream is closed at once and nothing is read.
        try (InputStream in = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The platform server's base URL, with no trailing "/". */
    public static String getServerUrl(Context context) {
        return readAssetsTxt(context, SERVER_URL_ASSET);
    }

    public static int getPackageVersionCode(Activity activity) {
        try {
            // versionCode is the integer version; the catch gives 0 when the package manager can't
            // find the app's own package.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getPackageVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Writes the text as UTF-8 to path, making its folders; true when written. */
    public static boolean writeFileToDir(Activity activity, String path, String text) {
        File file = new File(path);
        // getParentFile is null for a bare name with no folder part, so path must include a
        // directory.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFileToDir " + path + ": " + e.getMessage());
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, and the loop stops on any value not above 0.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
