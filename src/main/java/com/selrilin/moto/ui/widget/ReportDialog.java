/*
 * The array feeds an AlertDialog list titled 举报, and the choice goes to a listener set beforehand.
 */
package com.selrilin.moto.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Three reasons to report; picking reason n (1..3) calls the listener with n.
 */
public class ReportDialog {
    private final Context context;
    /**
     * setReportContent fills the first entry before show; the other two are fixed.
     */
    private final String[] reasons = {"", "虚假信息", "其他"};
    private OnReportItemClickListener listener;

    public interface OnReportItemClickListener {
        void report(int type);
    }

    public ReportDialog(Context context) {
        this.context = context;
    }

    public void setReportContent(String content) {
        // This writes into the same array that show hands to the dialog, so it must come before
        // show to take effect.
        reasons[0] = content;
    }

    public void setOnReportItemClickListener(OnReportItemClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context).setTitle("举报").setItems(reasons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which counts from 0, so adding 1 makes the first entry type 1 and 其他 type 3.
                listener.report(which + 1);
            }
        }).show();
    }
}
