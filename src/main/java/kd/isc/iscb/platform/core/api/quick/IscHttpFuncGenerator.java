/*
 * Produces a script that calls HttpAccess for an HttpItem. Multipart requests go to MultipartUtil;
 * others fill one of two templates with url, method, pretty-printed JSON headers and a body
 * literal. The templates differ only in whether .result is read from the HttpAccess return, and
 * the one-argument generate picks the one that reads it.
 */
package kd.isc.iscb.platform.core.api.quick;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.platform.core.api.webapi.multipart.MultipartUtil;

public class IscHttpFuncGenerator implements CodeGenerator {

    /**
     * Placeholders in order are url, method, header object, data literal and the body argument
     * expression.
     */
    private static final String formatStrWithResult = "var url = \"%s\";\n" +
            "var httpMethod = \"%s\";\n" +
            "var header = %s;\n" +
            "var data = %s;\n" +
            "var result = HttpAccess(url, httpMethod, %s, \"UTF-8\", null, header).result;";

    private static final String formatStrWithoutResult = "var url = \"%s\";\n" +
            "var httpMethod = \"%s\";\n" +
            "var header = %s;\n" +
            "var data = %s;\n" +
            "var result = HttpAccess(url, httpMethod, %s, \"UTF-8\", null, header);";

    @Override
    public String generate(HttpItem httpItem) {
        return generate(httpItem, true);
    }

    public String generate(HttpItem httpItem, boolean withResult) {
        if (httpItem != null) {
            if (httpItem.bodyIsFormData()) {
                return MultipartUtil.generateIscScript(httpItem, withResult);
            }
            return defaultHandle(httpItem, withResult);
        }
        return "";
    }

    private String defaultHandle(HttpItem httpItem, boolean withResult) {
        String str = withResult ? formatStrWithResult : formatStrWithoutResult;
        String data = getData(httpItem);
        // JSON bodies are passed to HttpAccess through String.FormatJson in the script; other
        // bodies are passed as the plain data variable.
        String dataFormatStr = httpItem.isJson() ? "String.FormatJson(data)" : "data";
        // A null body is printed by %s as null, giving "var data = null;".
        return String.format(str,
                httpItem.getUrl(),
                httpItem.getHttpMethod(),
                JSON.toJSONString(httpItem.getHeaders(), true),
                data, dataFormatStr);
    }


    /**
     * data数据处理。
     * 如果是json类型的body，直接使用。
     * 其它body（如url-encode的key=value&key=value形式）使用'括起来。
     */
    private String getData(HttpItem httpItem) {
        // A JSON body is inserted into the script as code unchanged. Any other body becomes a
        // single-quoted literal; backslashes are doubled before quotes are escaped, so it's
        // becomes 'it\'s' without doubling the added backslash.
        String orignalData = httpItem.getData();
        if (orignalData == null) {
            return null;
        }
        if (httpItem.isJson()) {
            return httpItem.getData();
        } else {
            return "'" + httpItem.getData().replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
    }

}
