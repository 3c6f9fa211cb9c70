package com.jalmevia.socialnetwork.api.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

/**
 * OAuth 1.0 helpers: percent-encoding, parameter lists and form answers.
 */
public class TwitterUtil {

    /** Percent-encoding as OAuth wants it (RFC 3986): only A-Z a-z 0-9 - . _ ~ stay as they are. */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String[] split(String s, String sep) {
        return s.split(java.util.regex.Pattern.quote(sep));
    }

    /** The decoded value of name in "name=value" pairs, or null. */
    public static String getParameter(String name, String[] pairs) {
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq > 0 && decode(pair.substring(0, eq)).equals(name)) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    static String encodeParameters(List<TwitterParam> params) {
        return encodeParameters(params, "&", false);
    }

    /** enc(key)=enc(value) joined by sep, the values in double quotes when quote is set; "" for null. */
    static String encodeParameters(List<TwitterParam> params, String sep, boolean quote) {
        StringBuilder buf = new StringBuilder();
        if (params != null) {
            for (TwitterParam param : params) {
                if (buf.length() != 0) {
                    buf.append(sep);
                }
                buf.append(encode(param.key)).append('=');
                buf.append(quote ? "\"" + encode(param.value) + "\"" : encode(param.value));
            }
        }
        return buf.toString();
    }

    /** The whole stream in charset; "" for a null stream. */
    public static String asString(InputStream in, String charset) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString(charset);
    }
}
