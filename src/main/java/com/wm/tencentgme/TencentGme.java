/*
 * Wraps the voice SDK's push-to-talk features behind one lazily created shared instance.
 * preperInit registers a single delegate, which turns the SDK's record, play, upload, download and
 * speech-to-text completion events into calls on the stored callback, and creates the engine poll
 * helper. initGme requests microphone permission, initialises the SDK context, applies an auth
 * buffer and reports the result. Methods that start an asynchronous operation store their callback
 * in one shared field before calling the SDK, so each completion event goes to whichever callback
 * was stored last. The remaining methods pass their arguments straight to the SDK's PTT object for
 * the given context.
 */
package com.wm.tencentgme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.gme.TMG.ITMGContext;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentGme {
    private final String TAG = "TencentGme";
    /**
     * Marked volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object, not a partly published one.
     */
    private volatile static TencentGme instance;
    private TencentGme() {
    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static TencentGme getInstance() {
        // 双重校验锁实现单例模式
        if (instance == null) {
            synchronized (TencentGme.class) {
                if (instance == null) {
                    instance = new TencentGme();
                }
            }
        }
        return instance;
    }
    /**
     * Stays null until preperInit builds the delegate and registers it with the SDK context.
     */
    private ITMGContext.ITMGDelegate itmgDelegate = null;
    /**
     * One slot shared by all asynchronous operations. StopRecording, the callback form of
     * PlayRecordedFile, UploadRecordedFile, DownloadRecordedFile and SpeechToText each overwrite
     * it, and OnEvent reads it.
     */
    private TencentGmeCallBack gmeCallBack;

    /**
     * Must run before any operation whose outcome arrives as an event, because the delegate that
     * forwards those events is registered here. The thread check only logs.
     */
    public void preperInit(Context context){
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // 主线程
            Log.d(TAG, "preperInit: 当前线程是主线程");
        } else {
            // 非主线程
            Log.d(TAG, "preperInit: 当前线程不是主线程");
        }
        itmgDelegate = new ITMGContext.ITMGDelegate() {
            @Override
            public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {

                // A missing "result" extra reads as -1. Since -1 is not 0, every branch below
                // treats it as a failure and passes -1 on as the code.
                int result = data.getIntExtra("result", -1);

                Log.d(TAG, "OnEvent: 11111111111111111---"+result);

                // On success the callback gets code 0 and the recorded file path. Otherwise it
                // gets the SDK code and "error". The event is dropped if no callback has been
                // stored.
                if (eventType == ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_RECORD_COMPLETE)
                {
                    if (gmeCallBack != null){

                        if (result == 0) {

                            String filePath = data.getStringExtra("file_path");

                            Log.d(TAG, "OnEvent: StopRecording--"+filePath);
                            gmeCallBack.callBack(0,filePath);
                        } else {
                            gmeCallBack.callBack(result,"error");
                        }
                    }
                }
                else if (eventType == ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_PLAY_COMPLETE)
                {
                    if (gmeCallBack != null)
                    {
                        if (result == 0)
                        {
                            gmeCallBack.callBack(0,"success");
                        }
                        else
                        {
                            gmeCallBack.callBack(result,"fail");
                        }
                    }
                }
                else if (eventType == ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_UPLOAD_COMPLETE)
                {

                    // On success the callback gets 0 and a JSON string with the keys file_path and
                    // file_id. On failure it gets the SDK code and "{}". If building the JSON
                    // throws, the exception is only printed and no callback is made.
                    if (result == 0)
                    {
                        String filePath = data.getStringExtra("file_path");
                        String fileID = data.getStringExtra("file_id");

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("file_path",filePath);
                            jsonObject.put("file_id",fileID);

                            gmeCallBack.callBack(0,jsonObject.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        gmeCallBack.callBack(result,"{}");
                    }
                }
                else if (eventType == ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_DOWNLOAD_COMPLETE)
                {
                    // Follows the same pattern as the upload branch: a JSON string with file_path
                    // and file_id on success, and the code with "{}" on failure.
                    if (result == 0)
                    {
                        String filePath = data.getStringExtra("file_path");
                        String fileID = data.getStringExtra("file_id");
                        try {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("file_path",filePath);
                            jsonObject.put("file_id",fileID);
                            gmeCallBack.callBack(0,jsonObject.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        gmeCallBack.callBack(result,"{}");
                    }
                }
                else if (eventType == ITMGContext.ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_PTT_SPEECH2TEXT_COMPLETE)
                {
                    // On success the JSON string carries the recognised text under "text" together
                    // with the file_id it came from. Event types not matched by any branch are
                    // ignored.
                    if (result == 0)
                    {

                        String text = data.getStringExtra("text");
                        String fileID = data.getStringExtra("file_id");
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("text",text);

                            jsonObject.put("file_id",fileID);
                            gmeCallBack.callBack(0,jsonObject.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        gmeCallBack.callBack(result,"{}");
                    }
                }
            }

        };
        // Registers the delegate with the SDK context for this Context, then calls
        // EnginePollHelper.createEnginePollHelper.
        ITMGContext.GetInstance(context).SetTMGDelegate(itmgDelegate);
        EnginePollHelper.createEnginePollHelper();

    }

    /**
     * Runs in this order: permission request, Init, auth parameters, auth buffer, then the
     * callback. The callback receives 0 and "{}" on success or on code 1003, and the SDK code with
     * "Init error" otherwise.
     */
    public void initGme(Activity context, String strAppid, String strOpenid, String sdkKey,String encryptionKey,  TencentGmeCallBack callBack){
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // 主线程
            Log.d(TAG, "initGme: 当前线程是主线程");
        } else {
            // 非主线程
            Log.d(TAG, "initGme: 当前线程不是主线程");
        }
        // Runtime permission checks exist only from API 23 (M). requestPermissions is
        // asynchronous, and the user's answer reaches the Activity later under request code 101,
        // so Init below runs without waiting for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {android.Manifest.permission.RECORD_AUDIO};
            for (String str : permissions) {
                if (context.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    context.requestPermissions(permissions, 101);
                }
            }

        }
        int result = ITMGContext.GetInstance(context).Init(strAppid, strOpenid);
        // The parameters must be set before createAuthBuffer, which builds the buffer from them.
        // The buffer is applied even when Init reported an error, and before the callback, so an
        // operation that the callback starts is authorised.
        GMEAuthBufferHelper.getInstance().setGMEParams(strAppid,sdkKey,strOpenid);
        byte[] byteData = GMEAuthBufferHelper.getInstance().createAuthBuffer("");
        ITMGContext.GetInstance(context).GetPTT().ApplyPTTAuthbuffer(byteData);
        if (result == 0){
            callBack.callBack(0,"{}");
        }else if (result == 1003){
            // 已初始化，按成功处理
            callBack.callBack(0,"{}");
            Log.d(TAG, "Init success");
        }
        else {
            callBack.callBack(result,"Init error");
            Log.d(TAG, "Init error errorCode:" + result);
        }
    }

    public void unInitGme(Context context) {
        ITMGContext.GetInstance(context).Uninit();
    }

    /**
     * @fn 设置最大录制时长
     * @param msTime 时长（毫秒）
     */
    public void SetMaxMessageLength(Context context,int msTime) {
        ITMGContext.GetInstance(context).GetPTT().SetMaxMessageLength(msTime);
    }
    /**
     * @fn 开始录制
     * @param filePath 文件路径
     */
    public void StartRecording(Context context,String filePath) {
        Log.d(TAG, "---StartRecording---"+filePath);
        // The SDK's return code is only logged here and is not reported to the caller.
        int i = ITMGContext.GetInstance(context).GetPTT().StartRecording(filePath);
        Log.d(TAG, "StartRecording: "+i);
    }

    /**
     * @fn 停止录制
     */
    public void StopRecording(Context context,TencentGmeCallBack callback) {
        Log.d(TAG, "---StopRecording---");
        // The callback is stored before StopRecording so that the record-complete event, which may
        // arrive afterwards, finds it.
        gmeCallBack = callback;
        int i = ITMGContext.GetInstance(context).GetPTT().StopRecording();
        Log.d(TAG, "StopRecording: "+i);
    }

    /**
     * @fn 暂停录制
     */
    public void PauseRecording(Context context) {
        Log.d(TAG, "---PauseRecording---");
        ITMGContext.GetInstance(context).GetPTT().PauseRecording();
    }

    /**
     * @fn 恢复录制
     */
    public void ResumeRecording(Context context) {
        Log.d(TAG, "---ResumeRecording---");
        ITMGContext.GetInstance(context).GetPTT().ResumeRecording();
    }

    /**
     * @fn 取消录制
     */
    public void CancelRecording(Context context) {
        Log.d(TAG, "---CancelRecording---");
        ITMGContext.GetInstance(context).GetPTT().CancelRecording();
    }

    /**
     * @fn  获取麦克风音量等级
     */
    public int GetMicLevel(Context context) {
        Log.d(TAG, "---GetMicLevel---");
        return ITMGContext.GetInstance(context).GetPTT().GetMicLevel();
    }

    /**
     * @fn 设置麦克风音量
     * @param volume 电平大小
     */
    public void SetMicVolume(Context context,int volume) {
        Log.d(TAG, "---SetMicVolume---");
        ITMGContext.GetInstance(context).GetPTT().SetMicVolume(volume);
    }

    /**
     * @fn 获取麦克风音量
     */
    public int GetMicVolume(Context context) {
        Log.d(TAG, "---GetMicVolume---");
        return ITMGContext.GetInstance(context).GetPTT().GetMicVolume();
    }

    /**
     * @fn 播放语音的扬声器音量等级
     */
    public int GetSpeakerLevel(Context context) {
        Log.d(TAG, "---GetSpeakerLevel---");
        return ITMGContext.GetInstance(context).GetPTT().GetSpeakerLevel();
    }

    /**
     * @fn 设置播放扬声器音量
     * @param volume 电平大小
     */
    public void SetSpeakerVolume(Context context,int volume) {
        Log.d(TAG, "---SetSpeakerVolume---");
        ITMGContext.GetInstance(context).GetPTT().SetSpeakerVolume(volume);
    }

    /**
     * @fn 获取播放扬声器音量
     */
    public int GetSpeakerVolume(Context context) {
        Log.d(TAG, "---GetSpeakerVolume---");
        return ITMGContext.GetInstance(context).GetPTT().GetSpeakerVolume();
    }

    /**
     * @fn  播放录制的语音文件
     * @param filePath 文件路径
     */
    public void PlayRecordedFile(Context context,String filePath,TencentGmeCallBack callBack) {
        Log.d(TAG, "---PlayRecordedFile---");
        // The callback is stored first so that the play-complete event reaches it.
        gmeCallBack = callBack;
        ITMGContext.GetInstance(context).GetPTT().PlayRecordedFile(filePath);
    }

    /**
     * @fn  播放录制的语音文件
     * @param filePath 文件路径
     * @param voicetype 播放文件使用的音频输出设备
     */
    public void PlayRecordedFile(Context context,String filePath,int voicetype) {
        // This form stores no callback, so a play-complete event goes to the callback an earlier
        // call left in the shared field, if there is one.
        ITMGContext.GetInstance(context).GetPTT().PlayRecordedFile(filePath,voicetype);
    }

    /**
     * @fn  停止播放录制的语音文件
     */
    public void StopPlayFile(Context context) {
        Log.d(TAG,"StopPlayFile: ");
        ITMGContext.GetInstance(context).GetPTT().StopPlayFile();
    }

    /**
     * @fn  获取录制的语音文件大小
     * @param filePath 文件路径
     * @return 文件大小
     */
    public int GetFileSize(Context context,String filePath) {
        Log.d(TAG,"GetFileSize: ");
        return ITMGContext.GetInstance(context).GetPTT().GetFileSize(filePath);
    }

    /**
     * @fn  获取语音文件时长
     * @param filePath 文件路径
     * @return 时长
     */
    public int GetVoiceFileDuration(Context context,String filePath) {
        Log.d(TAG, "GetVoiceFileDuration: ");
        return ITMGContext.GetInstance(context).GetPTT().GetVoiceFileDuration(filePath);
    }

    /**
     * @fn  上传语音文件
     * @param filePath 文件路径
     */
    public void UploadRecordedFile(Context context,String filePath,TencentGmeCallBack callback) {
        Log.d(TAG, "UploadRecordedFile: "+filePath);
        gmeCallBack =callback;
        // The returned code is only logged. The file ID or the failure code comes back later
        // through the upload-complete event.
        int i = ITMGContext.GetInstance(context).GetPTT().UploadRecordedFile(filePath);
        Log.d(TAG, "UploadRecordedFile: "+i);
    }

    /**
     * @fn  下载语音文件
     * @param fileID 文件id
     * @param downloadFilePath 要保存文件的路径
     */
    public void DownloadRecordedFile(Context context,String fileID,String downloadFilePath,TencentGmeCallBack callback) {
        Log.d(TAG, "DownloadRecordedFile: ");
        // The callback is set before the request, so the download-complete event reports the saved
        // path and file ID to it.
        gmeCallBack = callback;
        ITMGContext.GetInstance(context).GetPTT().DownloadRecordedFile(fileID, downloadFilePath);
    }

    /**
     * @fn  语音转文字
     * @param fileID 文件 ID
     */
    public void SpeechToText(Context context,String fileID,TencentGmeCallBack callback) {
        Log.d(TAG, "SpeechToText: ");
        // The recognised text, or the failure code, arrives through the speech-to-text completion
        // event.
        gmeCallBack = callback;
        ITMGContext.GetInstance(context).GetPTT().SpeechToText(fileID);
    }

}
