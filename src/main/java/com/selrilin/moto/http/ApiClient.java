/*
 * Each call runs on its own new thread. request URL-encodes the map into a form body and posts it
 * to SERVER plus the action. The two-argument deliver then reads the reply, and the three-argument
 * deliver posts either the text or an error string to the main looper. An IOException at any step
 * becomes onFailure with the exception's text, and post only forwards to request.
 */
package com.selrilin.moto.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form parameters to an action of the app's server on a background thread and answers on
 * the main thread.
 */
public class ApiClient {
    /**
     * The action is appended here without encoding, so it must already be URL-safe.
     */
    static final String SERVER = "http://api.publisher.example/app.php?action=";

    public static void request(final String action, final Map<String, String> params,
            final HttpCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // Pairs are joined with & in the map's iteration order, and URLEncoder turns a
                    // space into +, so a value "a b" is sent as a+b.
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + action).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // The whole body must be written before deliver asks for the response code,
                    // because that call starts reading the reply.
                    connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    deliver(connection, callback);
                } catch (IOException e) {
                    deliver(null, e.toString(), callback);
                }
            }
        }).start();
    }

    public static void post(String action, Map<String, String> params, HttpCallback<String> callback) {
        request(action, params, callback);
    }

    /**
     * Reads the reply of a sent request and hands it on: a failure unless the server answered 200.
     */
    static void deliver(HttpURLConnection connection, HttpCallback<String> callback) throws IOException {
        // Other 2xx codes also count as failures, reported as text such as "HTTP 204".
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            deliver(null, "HTTP " + code, callback);
            return;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop copies 4096 bytes at a time until end of stream, then decodes everything as
        // UTF-8 at once, so a character split across two chunks still decodes whole.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        deliver(out.toString("UTF-8"), null, callback);
    }

    /**
     * error alone picks the branch: null means onSuccess(reply), and any other value means
     * onFailure(error).
     */
    static void deliver(final String reply, final String error, final HttpCallback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(reply);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
