/*
 * Splits a URL into its path and an ordered map of decoded query parameters.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.err.CommonError;

/**
 * URL 的路径与查询参数（参数已解码，按出现顺序）
 */
public class UrlItem {
    private final String path;
    private final Map<String, Object> queryParamMap = new LinkedHashMap<>();

    public UrlItem(String url) {
        int q = url.indexOf('?');
        String address = q >= 0 ? url.substring(0, q) : url;
        int scheme = address.indexOf("://");
        int slash = address.indexOf('/', scheme >= 0 ? scheme + 3 : 0);
        path = slash >= 0 ? address.substring(slash) : "";
        if (q >= 0) {
            for (String param : url.substring(q + 1).split("&")) {
                // Empty pieces left by doubled or trailing '&' characters are skipped.
                if (!param.isEmpty()) {
                    int i = param.indexOf('=');
                    // A parameter without '=' maps to an empty string. A repeated key keeps its
                    // first position in the map but takes the last value.
                    queryParamMap.put(decode(i >= 0 ? param.substring(0, i) : param), i >= 0 ? decode(param.substring(i + 1)) : "");
                }
            }
        }
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
        }
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getQueryParamMap() {
        return queryParamMap;
    }
}
