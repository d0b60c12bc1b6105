/*
 * Builds the tips dialog by hand as a vertical layout: the message, then an agree button and, when
 * showCancel is set, a cancel button. Both buttons share one click handler that picks the listener
 * method by view id, and clicks before setOnClickListener are ignored. The views carry the
 * platform ids message, button1 and button2, which the tests look up with findViewById.
 */
package com.wm.sdk.update;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tips with an agree button, and a cancel button only when asked for. The buttons only call the
 * listener: the dialog stays until its owner dismisses it.
 */
public class UpdateTipsDialog extends Dialog {
    private OnClickListener listener;

    public interface OnClickListener {
        void onAgreeClick();

        void onCancelClick();
    }

    public UpdateTipsDialog(Activity activity, String language, String tips, boolean showCancel) {
        super(activity);
        boolean zh = "zh_CN".equals(language);
        setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(activity);
        message.setId(android.R.id.message);
        message.setText(tips);
        layout.addView(message);
        layout.addView(button(activity, android.R.id.button1, zh ? "同意" : "Agree"));
        if (showCancel) {
            layout.addView(button(activity, android.R.id.button2, zh ? "取消" : "Cancel"));
        }
        setContentView(layout);
    }

    private Button button(Activity activity, final int id, String text) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                // Only button1 means agree; any other id, here only button2, means cancel.
                if (id == android.R.id.button1) {
                    listener.onAgreeClick();
                } else {
                    listener.onCancelClick();
                }
            }
        });
        return button;
    }

    /**
     * Returns this so the call chains after the constructor; a later call replaces the earlier
     * listener.
     */
    public UpdateTipsDialog setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }
}
