/*
 * Maps a request content type to a body format. Each constant supplies three operations. The
 * no-argument genScript emits script statements that assign dataStr from $body. The one-argument
 * genScript returns a script expression over a variable named data. parse turns a formatted body
 * string back into a map. getFormatTypeByContentType picks the constant by checking the content
 * type for substrings in a fixed order.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public enum FormatType {
    JSON {
        @Override
        public String genScript() {
            // The first line is a script comment loaded through ResManager, so its text is
            // localized; only the second line assigns dataStr.
            return ResManager.loadKDString("//将请求体数据转换为JSON串", "FormatType_0", "isc-iscb-platform-core") + "\n" +
                    "var dataStr = String.FormatJson($body);\n";
        }

        @Override
        public Map<String, Object> parse(String jsonStr) {
            // OrderedField keeps the parsed keys in the order they appear in the body string.
            return  com.alibaba.fastjson.JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {
            }, Feature.OrderedField);
        }

        @Override
        public String genScript(String dataStr) {
            // The dataStr argument is ignored by every constant; the returned expression always
            // refers to data.
            return "String.FormatJson(data)";
        }
    },
    XML {
        @Override
        public String genScript() {
            return ResManager.loadKDString("//将请求体数据转换为XML字符串", "FormatType_1", "isc-iscb-platform-core") + "\n" +
                    "var dataStr = String(String.json2Xml($body));\n";
        }

        @Override
        public String genScript(String dataStr) {
            return "String(String.json2Xml(data))";
        }

        @Override
        public Map<String, Object> parse(String jsonStr) {
            return  Util.xmlToMap(jsonStr);
        }
    },
    URLENCODE {
        @Override
        public String genScript() {
            return ResManager.loadKDString("//将请求体数据转换为urlencode字符串", "FormatType_2", "isc-iscb-platform-core") + "\n" +
                    "var dataStr = MapToURLEncodeString($body);\n";
        }

        @Override
        public String genScript(String dataStr) {
            return "MapToURLEncodeString(data)";
        }

        @Override
        public Map<String, Object> parse(String formatBody) {
            return Util.initUrlParamMap(formatBody);
        }
    },
    /**
     * TEXT passes $body through unchanged when generating the statement, but it parses the body as
     * JSON and formats data as JSON in the expression form.
     */
    TEXT{
        @Override
        public String genScript() {
            return "var dataStr = $body;\n";
        }

        @Override
        public Map<String, Object> parse(String formatBody) {
            return  com.alibaba.fastjson.JSON.parseObject(formatBody, new TypeReference<Map<String, Object>>() {
            }, Feature.OrderedField);
        }

        @Override
        public String genScript(String dataStr) {
            return "String.FormatJson(data)";
        }
    },
    NONE{
        @Override
        public String genScript() {
            return "var dataStr = null;\n";
        }

        @Override
        public Map<String, Object> parse(String formatBody) {
            // NONE yields an empty mutable map, while DEFAULT below yields null, so callers of
            // parse must handle null for DEFAULT.
            return new HashMap<>();
        }

        @Override
        public String genScript(String dataStr) {
            return "null";
        }
    }, DEFAULT{
        @Override
        public String genScript() {
            return "var dataStr = null;\n";
        }

        @Override
        public Map<String, Object> parse(String formatBody) {
            return null;
        }

        @Override
        public String genScript(String dataStr) {
            return "null";
        }
    };

    /**
     * Returns script statements that must define dataStr from $body.
     */
    public abstract String genScript();

    /**
     * Converts a body already in this format into a map of field values.
     */
    public abstract Map<String, Object>  parse(String formatBody);

    /**
     * Returns a single script expression that formats the variable data.
     */
    public abstract String genScript(String dataStr);

    /**
     * The checks are case-sensitive substring tests run in order: "text/xml" matches XML before
     * TEXT, "text/json" matches JSON, and "none" must match exactly, ignoring case. A null type
     * gives DEFAULT, and anything unmatched, such as "multipart/form-data", falls back to
     * URLENCODE.
     */
    public static FormatType getFormatTypeByContentType(String contentType) {
        if (contentType == null) {
            return DEFAULT;
        }
        if (contentType.contains("json")) {
            return JSON;
        }
        if (contentType.contains("x-www-form-urlencoded")) {
            return URLENCODE;
        }
        if (contentType.contains("xml")) {
            return XML;
        }
        if (contentType.contains("text")) {
            return TEXT;
        }
        if ("none".equalsIgnoreCase(contentType)) {
            return NONE;
        }
        return URLENCODE;
    }
}
