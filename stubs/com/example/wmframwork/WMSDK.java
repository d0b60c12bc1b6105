/*
 * Stand-in for the publisher SDK (sign-in and agreement), which no registry serves. It shows the
 * agreement itself and reads the device info off the device and the app's meta-data.
 */
package com.example.wmframwork;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowInsets;

import com.example.wmframwork.lintener.WMSDKCallBack;
import com.example.wmframwork.utils.ALog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class WMSDK {
    public static final int AGREEMENT_REFUSED = 1;
    public static final int UNKNOWN_TYPE = -1;
    private static final WMSDK instance = new WMSDK();

    public static WMSDK getInstance() {
        return instance;
    }

    /** Only "showAgreementDialog" is known: agree answers 0 with the channel, refuse a non-zero code. */
    public void submitData(final Activity activity, String type, String param1, String param2, final WMSDKCallBack callBack) {
        if (!"showAgreementDialog".equals(type)) {
            callBack.callBack(UNKNOWN_TYPE, new JSONObject());
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("请阅读并同意《用户协议》和《隐私政策》后开始游戏")
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle meta = metaData(activity);
                        JSONObject data = new JSONObject();
                        try {
                            data.put("channelName", String.valueOf(meta.get("channelName")));
                            data.put("childGameId", String.valueOf(meta.get("childGameId")));
                        } catch (JSONException e) {
                            ALog.d(e.toString());
                        }
                        callBack.callBack(0, data);
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.callBack(AGREEMENT_REFUSED, new JSONObject());
                    }
                })
                .show();
    }

    public void initWMSDK() {
        ALog.d("WMSDK init");
    }

    public JSONObject GetDevInfo(Activity activity) throws JSONException {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activity.getSystemService(ActivityManager.class).getMemoryInfo(memory);
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject info = new JSONObject();
        info.put("deviceid", deviceId == null ? "" : deviceId);
        info.put("plat", String.valueOf(metaData(activity).get("plat")));
        info.put("pack", activity.getPackageName());
        info.put("os", "Android " + Build.VERSION.RELEASE);
        info.put("hasNotchInScreen", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null && insets.getDisplayCutout() != null);
        info.put("sdk_devicename", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("memorySize", String.valueOf(memory.totalMem));
        info.put("memoryusage", String.valueOf(memory.totalMem - memory.availMem));
        info.put("isEmulator", Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu"));
        info.put("local", Locale.getDefault().toString());
        return info;
    }

    public void onBackPressed(Activity activity) {
        activity.finish();
    }

    private static Bundle metaData(Activity activity) {
        try {
            Bundle meta = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null ? new Bundle() : meta;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }
}
