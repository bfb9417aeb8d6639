package com.y2w.av.util;

import com.y2w.av.base.AVConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls. The response body is returned as text, error bodies too; an IOException
 * means the server could not be reached.
 */
public class AVHttpUtil {

    public static String post(String token, String url, Map<String, String> params) throws IOException {
        HttpURLConnection connection = open(token, url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(encode(params).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return read(connection);
    }

    public static String get(String token, String url, Map<String, String> params) throws IOException {
        String query = encode(params);
        return read(open(token, query.length() == 0 ? url : url + "?" + query));
    }

    private static HttpURLConnection open(String token, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Authorization", AVConfig.Token_Prefix + token);
        return connection;
    }

    /**
     * Form encoding; null values are left out.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            InputStream in = connection.getResponseCode() >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) return "";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
