package com.jalmevia.socialnetwork.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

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

    /**
     * A POST that sends the file, its answer not yet read: with fileField, the fields then the file
     * (named by its path as given) as parts of a multipart/form-data body; without, the file alone
     * as a body of mimeType. The headers are set first.
     */
    public HttpURLConnection httpPostFile(String url, Map<String, String> headers, List<? extends NameValuePair> fields,
            String fileField, String file, String mimeType) throws IOException {
        if (fileField == null) {
            return post(url, headers, mimeType, "", file, "");
        }
        // A hex timestamp is the boundary: it must not occur inside any part.
        String boundary = Long.toHexString(System.currentTimeMillis());
        StringBuilder head = new StringBuilder();
        for (NameValuePair field : fields) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(field.getName()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(file).append("\"\r\nContent-Transfer-Encoding: binary\r\n")
                .append("Content-Type: ").append(mimeType).append("\r\n\r\n");
        // The file's bytes end without a CRLF, so the closing delimiter starts with one.
        return post(url, headers, "multipart/form-data; boundary=" + boundary, head.toString(), file,
                "\r\n--" + boundary + "--\r\n");
    }

    /**
     * A POST of the Atom entry then the file of mimeType, as the two parts of a multipart/related
     * body (GData's media with its metadata), its answer not yet read. The headers are set first.
     */
    public HttpURLConnection httpPostRelated(String url, Map<String, String> headers, String entry, String file,
            String mimeType) throws IOException {
        String boundary = Long.toHexString(System.currentTimeMillis());
        String head = "--" + boundary + "\r\nContent-Type: application/atom+xml\r\n\r\n" + entry + "\r\n--" + boundary
                + "\r\nContent-Type: " + mimeType + "\r\n\r\n";
        return post(url, headers, "multipart/related; boundary=" + boundary, head, file, "\r\n--" + boundary + "--\r\n");
    }

    /** A POST of type whose body is head, the file's bytes, then tail. */
    private HttpURLConnection post(String url, Map<String, String> headers, String type, String head, String file,
            String tail) throws IOException {
        InputStream in = new FileInputStream(file);
        HttpURLConnection conn = httpGetJavaNet(url, headers);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty(CONTENT_TYPE, type);
        OutputStream out = null;
        try {
            out = conn.getOutputStream();
            out.write(head.getBytes("UTF-8"));
            byte[] buffer = new byte[512];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.write(tail.getBytes("UTF-8"));
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return conn;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }
}
