package com.jalmevia.socialnetwork.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the agents' HTTP connections. The caller sends the body and reads the answer.
 */
public class Transport {

    private static final int TIMEOUT_MS = 30000;
    private static final String CONTENT_TYPE = "Content-Type";

    public HttpURLConnection httpGetJavaNet(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = open(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    /**
     * A POST not yet connected. The form's Content-Type is taken from params, else
     * application/x-www-form-urlencoded; doInput tells whether the answer will be read.
     */
    public HttpURLConnection httpPostJavaNet(String url, HashMap<String, String> params, boolean doInput) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(doInput);
        String type = params == null ? null : params.get(CONTENT_TYPE);
        conn.setRequestProperty(CONTENT_TYPE, type != null ? type : "application/x-www-form-urlencoded");
        return conn;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }
}
