/*
 * Turns a parsed HTTP request description into script text. One form is an ISC script that calls
 * Http.sendMultipart with the relative path, the method, the headers as pretty-printed JSON, and
 * the form items as an object literal. The other is a curl command with one -H per header and one
 * --form per form item, each line ending in a backslash continuation and CRLF.
 */
package kd.isc.iscb.platform.core.api.webapi.multipart;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.FormItem;
import kd.isc.iscb.platform.core.api.quick.HttpItem;

public class MultipartUtil {

    /**
     * The two templates differ only in whether ".result" is read from the sendMultipart call;
     * withResult picks this first one.
     */
    private static final String ISC_SCRIPT_FORMAT = "var relativePath = \"%s\";\nvar httpMethod = \"%s\";\nvar header = %s;\nvar data = %s;\nvar result = Http.sendMultipart($cn, relativePath, httpMethod, data, \"UTF-8\", null, header).result;";
    private static final String ISC_SCRIPT_FORMAT2 = "var relativePath = \"%s\";\nvar httpMethod = \"%s\";\nvar header = %s;\nvar data = %s;\nvar result = Http.sendMultipart($cn, relativePath, httpMethod, data, \"UTF-8\", null, header);";


    public static String generateIscScript(HttpItem httpItem, boolean withResult) {
        String formatStr = withResult ? ISC_SCRIPT_FORMAT : ISC_SCRIPT_FORMAT2;
        return String.format(formatStr, getRelativePath(httpItem.getUrl()), httpItem.getHttpMethod(), JSON.toJSONString(httpItem.getHeaders(), true), generateDataString(httpItem.getFormItemList()));
    }

    private static String getRelativePath(String url) {
        int i = url.indexOf("://");
        if (i > 0) {
            int j = url.indexOf('/', i + 3);
            if (j >= 0) {
                return url.substring(j);
            } else {
                return "";
            }
        } else {
            return url;
        }
    }

    /**
     * Each item goes on its own tab-indented line with a JSON-quoted key and a value rendered by
     * FormItem. Items are separated by a comma and CRLF, so an empty list gives "{\r\n\r\n}".
     */
    private static String generateDataString(List<FormItem> formItemList) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\r\n");
        for (int i = 0; i < formItemList.size(); i++) {
            if (i > 0) {
                sb.append(',');
                sb.append("\r\n");
            }
            FormItem formItem = formItemList.get(i);
            sb.append('\t');
            sb.append(JSON.toJSONString(formItem.getKey()));
            sb.append(':');
            sb.append(formItem.genValueForIscScript());
        }
        sb.append("\r\n}");
        return sb.toString();
    }

    public static String generateCurlScript(HttpItem httpItem) {
        // A null item yields an empty string rather than a partial command.
        if (httpItem != null) {
            StringBuilder sb = new StringBuilder("curl");
            sb.append(" -X ").append(httpItem.getHttpMethod()).append(" \\\r\n ");
            sb.append(CurlGenerator.quote(httpItem.getUrl())).append(" \\\r\n");

            for (Map.Entry<String, Object> entry : httpItem.getHeaders().entrySet()) {
                sb.append("-H ").append(CurlGenerator.quote(entry.getKey() + ": " + entry.getValue())).append(" \\\r\n");
            }

            // Form items are emitted only when the body is form data; for any other body the
            // command carries just the method, the URL and the headers.
            if (httpItem.bodyIsFormData()) {
                List<FormItem> formItemList = httpItem.getFormItemList();
                for (FormItem formItem : formItemList) {
                    // Key and value are quoted together as one key=value argument, with the value
                    // rendered by FormItem for curl.
                    sb.append("--form ").append(CurlGenerator.quote(formItem.getKey() + '=' + formItem.genValueForCurl())).append(" \\\r\n");
                }
            }

            return sb.toString();
        } else {
            return "";
        }
    }

}
