/*
 * Runs a resource hot update behind a non-cancellable progress dialog. checkUpdate shows the
 * dialog and starts a thread that runs update, which downloads and saves the manifest, compares
 * each listed file's MD5 under preloadPath and downloads the differing ones from resHost. Progress
 * text and the result are posted to the UI thread through the activity; on success the dialog is
 * dismissed before onSuccess, on failure it stays with an error message and onFail is called. Any
 * IOException stops the whole update, and files fetched before it stay written.
 */
package com.wm.sdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The hot update and its progress dialog. The manifest lists one resource a line as
 * "<path> <md5>"; each resource whose local copy has another MD5 is downloaded again.
 */
public class UpdateDialog extends AlertDialog {
    private static final String TAG = "UpdateDialog";
    /**
     * One client shared by every dialog and every download.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Activity activity;
    private final boolean zh;

    public interface OnUpdateListener {
        void onSuccess();

        void onFail();
    }

    public UpdateDialog(Activity activity, String language) {
        super(activity);
        this.activity = activity;
        // Only the exact tag zh_CN picks Chinese text; any other value, null included, gives
        // English.
        this.zh = "zh_CN".equals(language);
        setCancelable(false);
        setMessage(zh ? "正在检查更新" : "Checking for updates");
    }

    /**
     * With autoUpdate off nothing is downloaded and the update counts as done. Otherwise the work
     * runs on a worker thread, and the dialog and the listener are served on the UI thread.
     */
    public void checkUpdate(final String hotFileUrl, final String hotFileName, final String resHost, final String preloadPath,
                            String fileVersion, boolean autoUpdate, final OnUpdateListener listener) {
        if (!autoUpdate) {
            listener.onSuccess();
            return;
        }
        show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean done = update(hotFileUrl, hotFileName, resHost, preloadPath);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            dismiss();
                            listener.onSuccess();
                        } else {
                            setMessage(zh ? "更新失败，请检查网络后重启游戏" : "Update failed, check the network and restart");
                            listener.onFail();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean update(String hotFileUrl, String hotFileName, String resHost, String preloadPath) {
        try {
            // The manifest is saved to hotFileName before it is parsed; a relative hotFileName
            // resolves against the process working directory.
            String manifest = new String(download(hotFileUrl, new File(hotFileName)), StandardCharsets.UTF_8);
            List<String> paths = new ArrayList<>();
            for (String line : manifest.split("\n")) {
                // A trimmed line split on whitespace: a blank line gives [""], which the next
                // check skips, while "res/a.js 0" gives path res/a.js and hash 0.
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                String md5 = parts.length > 1 ? parts[1] : "";
                // The manifest hash is compared case-insensitively with md5's lowercase hex; a
                // missing local file gives "", so any non-empty hash downloads it, and a hash like
                // 0 never equals a 32-digit digest, so that file is always fetched.
                if (!md5.equalsIgnoreCase(md5(new File(preloadPath + parts[0])))) {
                    paths.add(parts[0]);
                }
            }
            for (int i = 0; i < paths.size(); i++) {
                // Progress counts files finished before each download, e.g. 0/3, 1/3, 2/3, then
                // 3/3 after the loop.
                showProgress(i, paths.size());
                // The URL joins resHost and the path with "/", but the local file is preloadPath
                // plus the path with no separator, so preloadPath must end with its own slash.
                download(resHost + "/" + paths.get(i), new File(preloadPath + paths.get(i)));
            }
            showProgress(paths.size(), paths.size());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "hot update failed: " + e.getMessage());
            return false;
        }
    }

    private void showProgress(final int done, final int total) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMessage((zh ? "正在更新资源 " : "Updating ") + done + "/" + total);
            }
        });
    }

    /** Saves the body at url as file, making its folders, and returns it. */
    private static byte[] download(String url, File file) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // An error status becomes an IOException, so update treats it like a network failure.
            if (!response.isSuccessful()) {
                throw new IOException(url + ": HTTP " + response.code());
            }
            byte[] body = response.body().bytes();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(body);
            }
            return body;
        } catch (IllegalArgumentException e) {
            throw new IOException(url + ": " + e.getMessage());
        }
    }

    /** The file's MD5 in hex, or "" when there is no such file. */
    private static String md5(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            // Signum 1 reads the 16 digest bytes as unsigned, and %032x restores leading zeros
            // BigInteger would drop, giving 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
