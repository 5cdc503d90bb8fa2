/*
 * Subclasses set their layout, then call initTitleBar, which finds the bar's views and copies the
 * activity title into them. Later setTitle calls reach the bar through onTitleChanged.
 * titleBarMode keeps a mode chosen before the views exist. A single ProgressDialog is created on
 * first use and reused.
 */
package com.selrilin.moto.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilin.moto.R;

/**
 * Base of every screen: the title bar that the layouts include (layout title_bar), the loading
 * dialog and toasts.
 */
public class BaseActivity extends Activity {
    private int titleBarMode = 0;
    private View backView;
    private TextView titleView;
    private TextView rightView;
    private ProgressDialog loadingDialog;

    /**
     * This must run after setContentView; otherwise the views are null, the title and back view
     * are skipped, and showBackButton, showRightButton and setRightText throw.
     */
    public void initTitleBar() {
        backView = findViewById(R.id.title_back);
        titleView = (TextView) findViewById(R.id.title_text);
        rightView = (TextView) findViewById(R.id.title_right);
        if (titleView != null) {
            titleView.setText(getTitle());
        }
        // Applies a mode stored earlier by initTitleBar(int) or setTitleBarMode to the views just
        // found.
        setTitleBarMode(titleBarMode);
    }

    public void initTitleBar(int mode) {
        titleBarMode = mode;
        initTitleBar();
    }

    /**
     * Mode 0 shows the bar with its back view; any other mode hides the back view.
     */
    public void setTitleBarMode(int mode) {
        titleBarMode = mode;
        // Before initTitleBar, only the mode is stored; it takes effect when the views are found.
        if (backView != null) {
            backView.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void showBackButton() {
        backView.setVisibility(View.VISIBLE);
    }

    public void showRightButton() {
        rightView.setVisibility(View.VISIBLE);
    }

    public void setRightText(String text) {
        rightView.setText(text);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Empty hooks; screens override them, as AddRequestActivity's leftClick closes its screen.
     */
    public void leftClick(View v) {
    }

    public void rightTvClick(View v) {
    }

    public void showLoading() {
        // Created once and kept, so repeated showLoading calls reuse one dialog.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("加载中...");
        }
        loadingDialog.show();
    }

    public void dismissLoading() {
        // Does nothing if showLoading never ran or the dialog is already hidden, so both outcomes
        // of a request may call it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * showToastRes, showToast(int) and showMessage all end in the same short toast.
     */
    public void showToastRes(int resId) {
        showToast(resId);
    }

    public void showMessage(String text) {
        showToast(text);
    }
}
