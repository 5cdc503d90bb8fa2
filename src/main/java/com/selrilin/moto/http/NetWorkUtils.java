/*
 * Builds a multipart/form-data body by hand on a new thread. It writes every text parameter first,
 * then each file as its own part, then the closing boundary. It then hands the connection to
 * ApiClient.deliver, which reports the reply or an HTTP failure on the main thread. An IOException
 * becomes onFailure with the exception's text.
 */
package com.selrilin.moto.http;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Uploads form parameters and files in one multipart POST, off the main thread.
 */
public class NetWorkUtils {

    public NetWorkUtils(Context context) {
    }

    /**
     * Sends every path that is a file (others, such as the add-button marker, are passed over).
     */
    public void uploadFiles(Context context, final String url, final List<String> paths, boolean compress,
            final List<NameValuePair> params, final HttpCallback<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A random UUID makes it unlikely that the boundary occurs inside file bytes or
                // values, where it would cut a part short.
                String boundary = UUID.randomUUID().toString();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    for (NameValuePair param : params) {
                        // Each text part is the boundary line, a Content-Disposition with the
                        // name, a blank line, the value as UTF-8 and a CRLF.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getName()
                                + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
                    }
                    // The counter grows only for files actually sent, so parts are named without
                    // gaps: paths [a.jpg, marker, b.jpg] give file0 and file1.
                    int index = 0;
                    for (String path : paths) {
                        File file = new File(path);
                        if (!file.isFile()) {
                            continue;
                        }
                        // Every file is labelled image/jpeg, whatever its content.
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file" + index++
                                + "\"; filename=\"" + file.getName()
                                + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                        InputStream in = new FileInputStream(file);
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0;) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        // This CRLF ends the file part before the next boundary line.
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                    // The boundary followed by -- ends the body; with no params and no files, this
                    // line is the whole body.
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                    out.flush();
                    // The body is flushed before this, because reading the response code finishes
                    // sending the request.
                    ApiClient.deliver(connection, callback);
                } catch (IOException e) {
                    ApiClient.deliver(null, e.toString(), callback);
                }
            }
        }).start();
    }
}
