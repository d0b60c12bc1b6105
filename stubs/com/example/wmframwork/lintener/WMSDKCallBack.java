/* Stand-in for the publisher SDK's callback (see WMSDK). */
package com.example.wmframwork.lintener;

import org.json.JSONObject;

public interface WMSDKCallBack {
    void callBack(int errorCode, JSONObject data);
}
