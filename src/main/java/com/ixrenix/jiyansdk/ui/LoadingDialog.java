package com.ixrenix.jiyansdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner that blocks the page while a request runs.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Not cancelable, so Back does not close it. The caller keeps the returned dialog and ends it
     * with destory.
     */
    public static LoadingDialog show(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses only while showing, so a second call does nothing.
     */
    public void destory() {
        if (isShowing()) {
            dismiss();
        }
    }
}
