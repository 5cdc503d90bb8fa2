/*
 * On tap, posts the intent's id and uid to the action named by the action extra, with the loading
 * dialog shown until the answer. Success toasts and closes the screen; failure toasts and stays
 * open so the user can tap again.
 */
package com.selrilin.moto.ui;

import android.os.Bundle;
import android.view.View;

import com.selrilin.moto.R;
import com.selrilin.moto.http.ApiClient;
import com.selrilin.moto.http.HttpCallback;

import java.util.HashMap;

/**
 * Sends a request (the extra action, e.g. joinContact) from id to uid.
 */
public class AddRequestActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_request);
        initTitleBar();
        // The group extra only chooses the title, between a group join and adding a contact; the
        // request stays the same.
        setTitle(getIntent().getBooleanExtra("group", false) ? "入群申请" : "添加联系人");
        findViewById(R.id.add_request_send).setOnClickListener(this);
    }

    @Override
    public void leftClick(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", getIntent().getStringExtra("id"));
        params.put("uid", getIntent().getStringExtra("uid"));
        showLoading();
        // ApiClient runs this callback on the main thread, so it may dismiss the dialog and show
        // toasts directly.
        ApiClient.request(getIntent().getStringExtra("action"), params, new HttpCallback<String>() {
            @Override
            public void onSuccess(String t) {
                dismissLoading();
                showToast("申请已发送");
                finish();
            }

            @Override
            public void onFailure(String strMsg) {
                dismissLoading();
                showToast("发送失败,请重试");
            }
        });
    }
}
