/*
 * Callback taking a numeric result code and a data string.
 */
package com.wm.tencentgme;

public interface TencentGmeCallBack {
    void callBack(int code, String data);
}
