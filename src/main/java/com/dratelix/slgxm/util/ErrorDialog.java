package com.dratelix.slgxm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** A dialog that can only be left by its refresh button, which closes it and asks again. */
public class ErrorDialog extends AlertDialog {

    public ErrorDialog(Activity activity, String title, String message, final ErrorDialogCallBack callBack) {
        super(activity);
        setTitle(title);
        setMessage(message);
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "刷新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callBack.clickRefreshButton();
            }
        });
    }
}
