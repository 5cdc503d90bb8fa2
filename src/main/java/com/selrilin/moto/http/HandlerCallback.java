/*
 * Turns an HTTP answer into a Handler message, so a screen handles replies in its handleMessage.
 * Subclasses return their handler, which must not be null by the time the answer arrives.
 */
package com.selrilin.moto.http;

import android.os.Handler;

/**
 * Hands a reply to a screen's handler as message what (1 unless a subclass sets another), with
 * the reply as its obj, and a failure as an empty message 0. The handler is asked for when the
 * answer comes, as the screens create their callbacks before their handler.
 */
public abstract class HandlerCallback implements HttpCallback<String> {
    protected int what = 1;

    protected abstract Handler handler();

    @Override
    public void onSuccess(String t) {
        handler().obtainMessage(what, t).sendToTarget();
    }

    @Override
    public void onFailure(String strMsg) {
        handler().sendEmptyMessage(0);
    }
}
