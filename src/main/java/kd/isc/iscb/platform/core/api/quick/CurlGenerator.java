/*
 * Turns an HttpItem into a curl command: form-data requests go to MultipartUtil, others are built
 * here as method, quoted URL, one -H per header and an optional -d body. A null item gives an
 * empty string.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

import kd.isc.iscb.platform.core.api.webapi.multipart.MultipartUtil;

public class CurlGenerator implements CodeGenerator {

    @Override
    public String generate(HttpItem httpItem) {
        if (httpItem != null) {
            if (httpItem.bodyIsFormData()) {
                return MultipartUtil.generateCurlScript(httpItem);
            }
            return defaultHandle(httpItem);
        }
        return "";
    }

    private String defaultHandle(HttpItem httpItem) {
        StringBuilder sb = new StringBuilder("curl");
        // The backslash before CRLF lets a shell read the following option lines as one command.
        sb.append(" -X ").append(httpItem.getHttpMethod()).append(" \\\r\n ");
        sb.append(quote(httpItem.getUrl())).append(" \\\r\n");
        for (Map.Entry<String, Object> entry : httpItem.getHeaders().entrySet()) {
            sb.append("-H ").append(quote(entry.getKey() + ": " + entry.getValue())).append(" \\\r\n");
        }
        if (httpItem.getData() != null) {
            sb.append("-d ").append(quote(httpItem.getData()));
        }
        return sb.toString();
    }

    /**
     * shell 的单引号文本：其中的单引号写作 '\''
     */
    public static String quote(String text) {
        // Example: it's becomes 'it'\''s'. The text closes the quote, adds an escaped quote and
        // reopens it; a null text throws NullPointerException.
        return '\'' + text.replace("'", "'\\''") + '\'';
    }
}
