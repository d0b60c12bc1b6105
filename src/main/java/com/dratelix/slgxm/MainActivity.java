/*
 * Runs a loading screen that first waits on an agreement step through WMSDK. It then stops on a
 * device where RootTools reports root, or fetches page variables from a server, chooses between a
 * package update and a resource hot update, and finally opens SLGGameActivity. Control passes
 * through callbacks: the submitData callback starts a thread for getConfigFromPlatform, whose OkGo
 * response fills platformInfo and jsVarsParams and calls checkUpdatePackage, which writes
 * pagevars.json and either runs hotUpdateFlow or prompts toward getDownloadUrl. Fields such as
 * androidVars, platformInfo, jsVarsParams, preloadPath and the update flags are written by earlier
 * steps and read by later ones, so this call order must hold.
 */
package com.dratelix.slgxm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.wmframwork.WMSDK;
import com.example.wmframwork.lintener.WMSDKCallBack;
import com.example.wmframwork.utils.ALog;
import com.example.wmframwork.utils.WMToast;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.stericson.RootTools.RootTools;
import com.wm.sdk.update.UpdateDialog;
import com.wm.sdk.update.UpdateTipsDialog;
import com.wm.sdk.update.utils.PublicUtils;
import com.dratelix.slgxm.sdk.GameToWMSDK;
import com.dratelix.slgxm.util.DeviceUtil;
import com.dratelix.slgxm.util.ErrorDialog;
import com.dratelix.slgxm.util.ErrorDialogCallBack;
import com.dratelix.slgxm.util.WMWEBHRLHttpUtils;
import com.dratelix.slgxm.util.WMWEBWMFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private String TAG = "ShanXun_SDK";
    private Activity mActivity;
    /**
     * The default is replaced in onCreate by the text of the appversion asset; the result is sent
     * as localVersion to both servers and compared with cacheVersion.
     */
    private String localVersion = "1.0.0.16";
    private String downloadUrl = "";
    private String preloadPath = "";
    private JSONObject androidVars;
    private String jsVarsParams;
    private JSONObject platformInfo;
    private String language;

    private UpdateDialog dialog;
    /**
     * These three defaults hold only when the server data omits the key; getConfigFromPlatform
     * overwrites each from an integer, where any nonzero value means true.
     */
    private boolean autoUpdate = true;
    private boolean isShowForceUpdateDialog = true;
    private boolean isCloseForceUpdate = true;
    private String channelName =  "";
    private String childGameId = "";

    public static String mReferrer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Read before setContentView so the version shown on the loading screen and every later
        // request use the asset value.
        localVersion = WMWEBWMFileUtils.readAssetsTxt(this, "appversion");
        Log.e(TAG, "当前客户端版本： " + localVersion);
        setContentView(R.layout.gameloading);
        TextView textView = findViewById(R.id.localVersionTextView);
        // getTTFile is called twice and each call builds its own Typeface; a null result leaves
        // the TextView's default font.
        if(getTTFile() != null){
            textView.setTypeface(getTTFile());
        }
        textView.setText("客户端: " + localVersion);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The cutout mode field exists only from API 28, so older devices keep the default window
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);
        PublicUtils.hideBottomUIMenu(getWindow());
        // 保持屏幕常亮，不熄屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //开启适配全面屏
        DeviceUtil.getInstance().initNotchParams(this);
        // OkGo must be initialised before getConfigFromPlatform issues its request.
        OkGo.getInstance().init(this.getApplication());
        language = "zh_CN";
        // The callback acts only for errorCode 0; any other code leaves the loading screen as it
        // is, with no retry.
        WMSDK.getInstance().submitData(this, "showAgreementDialog", "", "", new WMSDKCallBack() {
            @Override
            public void callBack(int errorCode, JSONObject data) {
                if (errorCode == 0) {
                    try {
                        // If a key is missing, the exception is only printed and the flow goes on,
                        // so either field can stay empty and is still sent as a parameter.
                        channelName = data.getString("channelName");
                        childGameId = data.getString("childGameId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On a rooted device the dialog's agree button ends the process, and cancel
                    // does nothing, so the config request is never made.
                    if(RootTools.isRootAvailable()) {
                        ALog.d("该设备root11111111");
                        final UpdateTipsDialog updateTipsDialog = new UpdateTipsDialog(mActivity, language, "该设备已经Root，请在系统设置中关闭设备的Root权限并重启游戏", false);
                        updateTipsDialog.setOnClickListener(new UpdateTipsDialog.OnClickListener() {
                            @Override
                            public void onAgreeClick() {
                                System.exit(0);
                            }
                            @Override
                            public void onCancelClick() {

                            }
                        }).show();
                    } else {
                        ALog.d("该设备未root2222222");
                        // The thread runs initWMSDK and GetDevInfo and then enqueues the OkGo
                        // request, keeping that work off the callback's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getConfigFromPlatform();
                            }
                        }).start();
                    }

                }
            }
        });
    }

    /**
     * Prefers a font under files/assets, where hot-updated resources are stored, then the packaged
     * asset at the same relative path, and returns null when neither exists.
     */
    private Typeface getTTFile(){
        String ttfFile = mActivity.getFilesDir().getAbsolutePath() + File.separator + "assets" + File.separator + "res/zh_CN/font/font.ttf";
        File file = new File(ttfFile);
        if(file.exists()){
            return Typeface.createFromFile(file);
        } else {
            boolean isHasFile = WMWEBWMFileUtils.isAssetsFileExists(mActivity, "res/zh_CN/font/font.ttf");
            if(isHasFile){
                return Typeface.createFromAsset(mActivity.getAssets(), "res/zh_CN/font/font.ttf");
            }
        }
        return null;
    }

    //连接服务器判断验证开始
    private void getConfigFromPlatform() {
        // initWMSDK runs again on every retry from an error dialog.
        WMSDK.getInstance().initWMSDK();
        try {
            // androidVars supplies deviceid, plat and pack here and later os, local and other
            // keys; a missing key here is only printed, so neither a request nor an error dialog
            // appears.
            androidVars = WMSDK.getInstance().GetDevInfo(mActivity);
            final String url = WMWEBWMFileUtils.getServerUrl(mActivity) + "/mg/getPageVars";
            String deviceid = androidVars.getString("deviceid");
            String plat = androidVars.getString("plat");
            String pack = androidVars.getString("pack");
            Map paramsMap = new HashMap<String, String>();
            paramsMap.put("plat", plat);
            paramsMap.put("pack", pack);
            paramsMap.put("deviceid", deviceid);
            paramsMap.put("localVersion", localVersion);
            paramsMap.put("dev", "2");
            paramsMap.put("channelName", channelName);
            paramsMap.put("childGameId", childGameId);
            Log.e(TAG, "getPageVars--url:"+url);
            Log.e(TAG, "getPageVars--param:"+paramsMap.toString());

            OkGo.<String>get(url).params(paramsMap).execute(new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    Log.e(TAG, "getPageVars--back:"+response.body());
                    JSONObject data;
                    String cacheVersion;
                    JSONObject androidInfo = new JSONObject();
                    try {
                        data = new JSONObject(response.body());
                        // Here "code" must arrive as a JSON integer, because the cast takes no
                        // other type. In getDownloadUrl it is read with getString, where 0 and "0"
                        // both match.
                        int code = (int)data.get("code");
                        if(code == 0){
                            Log.e(TAG, "getPageVars--从运维获取游戏地址成功");
                            data = data.getJSONObject("data");
                            Iterator<String> iterator = data.keys();
                            while(iterator.hasNext()){
                                String key = iterator.next();
                                String value = data.getString(key);
                                // A device value overrides the server value under the same key: if
                                // the server sends plat "a" and androidVars holds plat "b",
                                // androidInfo stores "b". The three flags below are still read
                                // from the server data, not from value.
                                if(androidVars.has(key)){
                                    value = androidVars.getString(key);
                                }
                                if(key.equals("autoUpdate")){
                                    // A non-numeric flag value throws JSONException. That ends
                                    // this response with the error dialog, as below.
                                    autoUpdate = data.getInt("autoUpdate") != 0;
                                }
                                if(key.equals("isCloseForceUpdate")){
                                    isCloseForceUpdate = data.getInt("isCloseForceUpdate") != 0;
                                }
                                if(key.equals("isShowForceUpdateDialog")){
                                    isShowForceUpdateDialog = data.getInt("isShowForceUpdateDialog") != 0;
                                }
                                // Every value is stored as a string, because getString converts
                                // numbers and booleans.
                                androidInfo.put(key, value);
                            }
                            // These are set before checkUpdatePackage because it parses
                            // jsVarsParams, and hotUpdateFlow and getDownloadUrl read
                            // platformInfo.
                            platformInfo = androidInfo;
                            jsVarsParams = androidInfo.toString();
                            // Both keys must be present in the server data; a missing one throws
                            // into the catch below and shows the error dialog.
                            String forceUpdateTips = data.getString("forceUpdateTips");
                            cacheVersion = data.getString("cacheVersion");
                            checkUpdatePackage(localVersion, cacheVersion, isShowForceUpdateDialog, isCloseForceUpdate, forceUpdateTips);
                        } else {
                            Log.e(TAG, "getPageVars--从运维获取游戏地址失败");
                            WMToast.show(mActivity, "服务器配置错误");
                            // The refresh button calls getConfigFromPlatform directly, without the
                            // new Thread that onCreate uses.
                            new ErrorDialog(mActivity, "网络开小差了", "连接服务器失败，请点击下方刷新按钮重试或者重启APP", new ErrorDialogCallBack(){
                                @Override
                                public void clickRefreshButton() {
                                    getConfigFromPlatform();
                                }
                            }).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        new ErrorDialog(mActivity, "网络开小差了", "连接服务器失败，请点击下方刷新按钮重试或者重启APP", new ErrorDialogCallBack(){
                            @Override
                            public void clickRefreshButton() {
                                getConfigFromPlatform();
                            }
                        }).show();
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    Log.e(TAG, "getPageVars--back:"+response.code());
                    new ErrorDialog(mActivity, "网络开小差了", "连接服务器失败，请点击下方刷新按钮重试或者重启APP", new ErrorDialogCallBack(){
                        @Override
                        public void clickRefreshButton() {
                            getConfigFromPlatform();
                        }
                    }).show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two boolean parameters shadow the fields of the same name; the caller passes the field
     * values.
     */
    private void checkUpdatePackage(String version, String cacheVersion, boolean isShowForceUpdateDialog, boolean isCloseForceUpdate, String forceUpdateTips){
        // preloadPath ends with a separator and must be set before writeJSvarsToLocal and
        // hotUpdateFlow use it. mkdir creates only the last level, under the files directory.
        preloadPath = mActivity.getFilesDir().getAbsolutePath() + File.separator + "assets" + File.separator;

        File files = new File(preloadPath);
        if(!files.exists()){
            files.mkdir();
        }

        // Language is fixed to zh_CN here again, and hotUpdateFlow uses it in the resource paths.
        language = "zh_CN";

        try {
            // If any androidVars key used below is missing, the exception skips writing
            // pagevars.json and leaves jsVarsParams as the unmerged server string, but the version
            // check after the catch still runs.
            JSONObject jsVarsParamsObj = new JSONObject(jsVarsParams);
            // local is replaced only when the merged data already carries it, so the key is never
            // added here.
            if(jsVarsParamsObj.has("local")){
                jsVarsParamsObj.put("local", language);
            }
            jsVarsParamsObj.put("localVersion", version);
            jsVarsParamsObj.put("os", androidVars.getString("os"));
            jsVarsParamsObj.put("hasNotchInScreen", androidVars.getBoolean("hasNotchInScreen"));
            jsVarsParamsObj.put("sdk_devicename", androidVars.getString("sdk_devicename"));
            jsVarsParamsObj.put("memorySize", androidVars.getString("memorySize"));
            jsVarsParamsObj.put("memoryusage", androidVars.getString("memoryusage"));
            jsVarsParamsObj.put("appVersionCode", WMWEBWMFileUtils.getPackageVersionCode(mActivity));
            jsVarsParamsObj.put("appVersionName", WMWEBWMFileUtils.getPackageVersionName(mActivity));
            jsVarsParamsObj.put("marginTop", DeviceUtil.getInstance().getMarginTop());
            jsVarsParamsObj.put("marginBottom", DeviceUtil.getInstance().getMarginBottom());
            jsVarsParamsObj.put("dpr", DeviceUtil.getInstance().getDpr());
            jsVarsParamsObj.put("isEmulator", androidVars.getBoolean("isEmulator"));
            jsVarsParamsObj.put("isVoiceSupport", true);
            jsVarsParams = jsVarsParamsObj.toString();
            Log.e(TAG, "jsVarsParams="+jsVarsParams);
            writeJSvarsToLocal(jsVarsParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(cacheVersion.equals(version)){
            hotUpdateFlow();
        } else {
            if(isCloseForceUpdate){
                hotUpdateFlow();
            } else {
                // In this branch cancel does nothing, so the only way forward is agreeing and
                // fetching the download URL.
                if(isShowForceUpdateDialog){
                    UpdateTipsDialog updateTipsDialog = new UpdateTipsDialog(mActivity, language, forceUpdateTips, false);
                    updateTipsDialog.setOnClickListener(new UpdateTipsDialog.OnClickListener() {
                        @Override
                        public void onAgreeClick() {
                            getDownloadUrl();
                        }
                        @Override
                        public void onCancelClick() {

                        }
                    }).show();
                } else {
                    final UpdateTipsDialog updateTipsDialog = new UpdateTipsDialog(mActivity, language, forceUpdateTips, true);
                    updateTipsDialog.setOnClickListener(new UpdateTipsDialog.OnClickListener() {
                        @Override
                        public void onAgreeClick() {
                            getDownloadUrl();
                        }
                        @Override
                        public void onCancelClick() {
                            // The tips dialog is closed before hotUpdateFlow shows its own
                            // UpdateDialog.
                            updateTipsDialog.dismiss();
                            updateTipsDialog.cancel();
                            hotUpdateFlow();
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Deletes any earlier pagevars.json and recreates it; a creation failure is only logged, and
     * writeFileToDir is still attempted.
     */
    private void writeJSvarsToLocal(String obj){
        String pagevars_path = preloadPath + "pagevars.json";
        Log.e(TAG, "pagevars_path="+pagevars_path);
        final File tempFile = new File(pagevars_path);
        if(tempFile.exists()){
            tempFile.delete();
        }
        Log.e(TAG, "创建文件"+pagevars_path);
        try{
            tempFile.createNewFile();
        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        if(WMWEBWMFileUtils.writeFileToDir(mActivity, pagevars_path, obj)){
            Log.e(TAG, "保存参数成功："+obj);
        } else {
            Log.e(TAG, "保存参数设置失败");
        }
    }

    private void getDownloadUrl(){
        try {
            // sdk_gameUrl is joined with no separator, so it must end with a slash to form
            // ".../mg/getDownloadUrl".
            final String url = platformInfo.getString("sdk_gameUrl") + "mg/getDownloadUrl";
            String deviceid = androidVars.getString("deviceid");
            String plat = androidVars.getString("plat");
            String pack = androidVars.getString("pack");
            // local here comes from the device info, not from the language field.
            String android_local = androidVars.getString("local");
            final Map downloadUrlParams = new HashMap<String, String>();
            downloadUrlParams.put("plat", plat);
            downloadUrlParams.put("pack", pack);
            downloadUrlParams.put("deviceid", deviceid);
            downloadUrlParams.put("localVersion", localVersion);
            downloadUrlParams.put("dev", "2");
            downloadUrlParams.put("local", android_local);

            // httpGet is run on a new thread, and its result is handled on that same thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String errorMsg = "getDownloadUrl 网络异常，正在重新连接...";
                    String responseUrl = WMWEBHRLHttpUtils.httpGet(url, downloadUrlParams);
                    try{
                        Log.d(TAG, "getDownloadUrl: " + responseUrl);
                        // A null or empty response keeps the default errorMsg, which is then
                        // logged.
                        if(!"".equals(responseUrl) && responseUrl != null){
                            JSONObject downloadUrlJson = new JSONObject(responseUrl);
                            String code = downloadUrlJson.getString("code");
                            // code is read as a string, so both a JSON 0 and "0" match here.
                            if(code.equals("0")){
                                downloadUrl = downloadUrlJson.getString("download");
                                // updatePackage is reached from this background thread.
                                updatePackage(downloadUrl);
                                errorMsg = "";
                            } else {
                                errorMsg = "getDownloadUrl 连接服务器错误：code " + code;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        errorMsg = "getDownloadUrl 网络异常，正在重新连接..." + e.getMessage();
                    }
                    // This compares references; on success errorMsg holds the interned empty
                    // literal, so the log is skipped.
                    if(errorMsg != "") Log.e(TAG, "getDownloadUrl 获取失败，errorMsg: " + errorMsg);
                }
            }).start();
        } catch (JSONException e) {
            Log.e(TAG, "jsonException:"+e.getMessage());
        }
    }

    /**
     * Hands the download URL to GameToWMSDK.toSDKOpenUrl with this activity.
     */
    private void updatePackage(String downloadUrl){
        GameToWMSDK.getInstance().toSDKOpenUrl(mActivity, downloadUrl);
    }

    /**
     * Builds the manifest URL and local path from platformInfo. fileVersion "12" gives resHost +
     * "/res/zh_CN/config/manifest_12.txt", and an empty fileVersion gives manifest.txt. The local
     * path has a doubled separator, because preloadPath already ends with one.
     */
    private void hotUpdateFlow(){
        dialog = new UpdateDialog(mActivity, language);
        try {
            String fileVersion = platformInfo.getString("fileVersion");
            String resHost = platformInfo.getString("resHost");
            String fileversionText = "";
            if(fileVersion.equals("")){
                fileversionText = "manifest.txt";
            } else {
                fileversionText = "manifest_" + fileVersion + ".txt";
            }
            String hotFileUrl = resHost + "/res/" + language + "/config/" + fileversionText;
            String hotFileName = preloadPath + "/res/" + language + "/config/" + fileversionText;
            Log.e(TAG, "hotFileUrl： "+hotFileUrl);
            // onSuccess opens the game; onFail only logs, so the player stays on this screen.
            dialog.checkUpdate(hotFileUrl, hotFileName, resHost, preloadPath, fileVersion, autoUpdate, new UpdateDialog.OnUpdateListener() {
                @Override
                public void onSuccess() {
                    Log.e(TAG, "热梗完成");
                    startSLGGameActivity();
                }

                @Override
                public void onFail() {
                    Log.e(TAG, "热梗失败");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void startSLGGameActivity(){
        // Posts to the UI thread so the activity switch works whichever thread calls the listener.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, SLGGameActivity.class);
                // CLEAR_TOP with finish leaves the game activity as the only screen from this
                // task, and overridePendingTransition(0, 0) removes the switch animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("jsVarsParams", jsVarsParams);
                startActivity(intent);
                MainActivity.this.overridePendingTransition(0, 0);
                MainActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a still-visible UpdateDialog so its window does not outlive the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back action of finishing this activity happens only
        // if WMSDK does it.
        WMSDK.getInstance().onBackPressed(mActivity);
    }
}
