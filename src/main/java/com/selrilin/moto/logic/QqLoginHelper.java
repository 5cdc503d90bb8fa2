/*
 * Runs QQ authorization, keeps the openid from its reply, then asks QqAuth for the user profile.
 * The profile JSON goes to onSuccess, and an error at either step goes to onFailure. getOpenId
 * returns null until authorization has completed.
 */
package com.selrilin.moto.logic;

import android.app.Activity;

import com.selrilin.moto.http.HttpCallback;
import com.tencent.tauth.QqAuth;

import org.json.JSONObject;

/**
 * QQ sign-in: the authorization gives the open id, then the QQ profile goes to the callback.
 */
public class QqLoginHelper {
    public int errorCount;
    private final HttpCallback<JSONObject> callback;
    private String openId;

    public QqLoginHelper(Activity activity, HttpCallback<JSONObject> callback) {
        this.callback = callback;
    }

    public String getOpenId() {
        return openId;
    }

    public void login() {
        QqAuth.login(new QqAuth.Listener() {
            @Override
            public void onComplete(JSONObject reply) {
                // The id is stored before the profile request, so it is already set when
                // callback.onSuccess runs.
                openId = reply.optString("openid");
                QqAuth.getUserInfo(new QqAuth.Listener() {
                    @Override
                    public void onComplete(JSONObject info) {
                        callback.onSuccess(info);
                    }

                    @Override
                    public void onError(String error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                callback.onFailure(error);
            }
        });
    }
}
