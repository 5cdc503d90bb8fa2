// Stand-in for the QQ sign-in SDK (not served here).
package com.tencent.tauth;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Signs in the QQ account that the system property qq.openid names (none: a cancel) and gives its
 * profile from qq.nickname, qq.img, qq.province and qq.city. Answers come on the main thread.
 */
public class QqAuth {

    public interface Listener {
        void onComplete(JSONObject reply);

        void onError(String error);
    }

    /** Answers {"openid"}. */
    public static void login(Listener listener) {
        String openId = System.getProperty("qq.openid");
        Map<String, String> reply = new HashMap<String, String>();
        reply.put("openid", openId);
        answer(listener, openId == null ? null : new JSONObject(reply));
    }

    /** Answers {nickname, figureurl_qq_2, province, city} of the signed-in account. */
    public static void getUserInfo(Listener listener) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("nickname", System.getProperty("qq.nickname", "QQ用户"));
        info.put("figureurl_qq_2", System.getProperty("qq.img", ""));
        info.put("province", System.getProperty("qq.province", "广东"));
        info.put("city", System.getProperty("qq.city", "广州"));
        answer(listener, new JSONObject(info));
    }

    private static void answer(final Listener listener, final JSONObject reply) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (reply == null) {
                    listener.onError("cancel");
                } else {
                    listener.onComplete(reply);
                }
            }
        });
    }
}
