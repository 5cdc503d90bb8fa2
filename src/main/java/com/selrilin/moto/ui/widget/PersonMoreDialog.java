/*
 * Set up through chained setters; show then opens an AlertDialog list with one entry, and choosing
 * it calls the listener's report.
 */
package com.selrilin.moto.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The profile's 更多 menu: 举报.
 */
public class PersonMoreDialog {
    private final Context context;
    /**
     * Must be set before the entry is chosen, since show and onClick call it without checking.
     */
    private OnMoreItemClickListener listener;

    public interface OnMoreItemClickListener {
        void report();
    }

    public PersonMoreDialog(Context context) {
        this.context = context;
    }

    /** The menu is the same for contacts and others. */
    public PersonMoreDialog setFriend(boolean friend) {
        return this;
    }

    public PersonMoreDialog setOnMoreItemClickListener(OnMoreItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        // The position which is not used, because the list has a single entry.
        new AlertDialog.Builder(context).setItems(new String[] {"举报"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.report();
            }
        }).show();
    }
}
