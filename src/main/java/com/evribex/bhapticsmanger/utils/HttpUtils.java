/*
 * Builds a form-style query string from a map, joining the URL-encoded pairs in the map's
 * iteration order.
 */
package com.evribex.bhapticsmanger.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

    /**
     * k1=v1&k2=v2, keys and values URL-encoded as UTF-8. A null value goes as empty.
     */
    public static String urlEncodeUTF8(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The ampersand goes only between pairs, so an empty map gives "".
            if (builder.length() > 0) {
                builder.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            // URLEncoder turns a space into "+", so {"a b": null} gives "a+b=".
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return builder.toString();
    }
}
