/*
 * Keeps appid, SDK key and openid in one shared instance set by setGMEParams, and builds a
 * per-room auth buffer from them. The buffer is UTF-8 text of newline-separated lines: appid,
 * openid, room id, expiry in Unix seconds, and last the Base64 HMAC-SHA256 of the first four
 * lines.
 */
package com.wm.tencentgme;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the voice-message auth buffer: appid, openid, room id and expiry time, signed with
 * HMAC-SHA256 under the SDK key.
 */
public class GMEAuthBufferHelper {
    /**
     * 86400 seconds, one day: a call at Unix time t writes t + 86400 as the expiry.
     */
    private static final long VALID_SECONDS = 24 * 60 * 60;
    private static final GMEAuthBufferHelper instance = new GMEAuthBufferHelper();
    private String appid = "";
    private String sdkKey = "";
    private String openid = "";

    public static GMEAuthBufferHelper getInstance() {
        return instance;
    }

    public void setGMEParams(String appid, String sdkKey, String openid) {
        this.appid = appid;
        this.sdkKey = sdkKey;
        this.openid = openid;
    }

    /** An empty buffer when the key can't sign. */
    public byte[] createAuthBuffer(String roomId) {
        String payload = appid + "\n" + openid + "\n" + roomId + "\n" + (System.currentTimeMillis() / 1000 + VALID_SECONDS);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sdkKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return (payload + "\n" + signature).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, from the algorithm lookup to key init, ends in a zero-length buffer
            // rather than an exception.
            return new byte[0];
        }
    }
}
