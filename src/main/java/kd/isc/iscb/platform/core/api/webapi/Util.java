/*
 * Static helpers for preparing and reading web API requests: evaluating parameter expressions into
 * ordered maps, splitting and building url-encoded strings, finding the content type and multipart
 * boundary, turning XML or JSON text into maps, and mapping Java values to IscFieldType. The
 * helpers keep no state of their own. The one ordering rule is in generateHttpItemFromIscScript:
 * it opens HttpRecorder recording, compiles the script against the stub context from
 * replaceHttpFunction, evaluates it and reads the recorded HttpItem. Recording is always closed
 * afterwards, even when a step fails.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.api.quick.stub.HttpAccessStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpGetStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpInvokeStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpPostStub;
import kd.isc.iscb.platform.core.api.webapi.multipart.stub.HttpToolKitStub;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.WebServiceStub;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.SystemContext;
import kd.isc.iscb.util.script.misc.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Util {

    /**
     * 根据param map获取请求参数map
     *
     * @param params          待处理的参数map，key为参数名称，值为param的表达式
     * @param ctx             提供参数map需要的上下文变量
     * @param omitEmptyParams 为true时跳过值为null的参数
     */
    public static Map<String, Object> evalParam(Map<String, Param> params, Map<String, Object> ctx, boolean omitEmptyParams) {
        // When params is empty this returns null, not an empty map, so callers must check for
        // null.
        if (CollectionUtils.isEmpty(params)) {
            return null;
        }
        Set<Map.Entry<String, Param>> entrys = params.entrySet();
        // LinkedHashMap keeps the iteration order of params, so the request parameters come out in
        // that order.
        Map<String, Object> map = new LinkedHashMap<>(entrys.size());
        for (Map.Entry<String, Param> entry : entrys) {
            String name = entry.getKey();
            Param param = entry.getValue();
            // Each Param is evaluated against ctx. A null result is stored as a null value unless
            // omitEmptyParams is set.
            Object value = param.eval(ctx);
            if (value == null && omitEmptyParams) {
                continue;
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * 字符串形式的urlParams->map
     *
     * @param urlParams urlParams形式的字符串
     */
    public static Map<String, Object> initUrlParamMap(String urlParams) {
        // No URL decoding is done, so values stay raw. A repeated key keeps its last value.
        // Example: "a=1&b&c=x=y" gives {a="1", b="", c="x=y"}.
        String[] params = urlParams.split("&");
        Map<String, Object> queryParamMap = new LinkedHashMap<>(params.length);
        for (int i = 0; i < params.length; i++) {
            String param = D.s(params[i]);
            // Pieces for which D.s returns null are skipped.
            if (param == null) {
                continue;
            }
            // Only the first '=' splits a piece, so a value may itself contain '='.
            int j = param.indexOf("=");
            String key = j < 0 ? param : param.substring(0, j);
            String value = j < 0 ? "" : param.substring(j + 1);
            queryParamMap.put(key, value);
        }
        return queryParamMap;
    }

    public static String getContentType(Map<String, Object> webReqHeaders) {
        // The lookup tries the exact "Content-Type" key, then "content-type", then a
        // case-insensitive scan in which the first matching header wins.
        String contentType = D.s(webReqHeaders.get("Content-Type"));
        if (contentType == null) {
            contentType = D.s(webReqHeaders.get("content-type"));
        }
        if (contentType == null) {
            for (Map.Entry<String, Object> e : webReqHeaders.entrySet()) {
                String headName = e.getKey();
                if ("content-type".equalsIgnoreCase(headName)) {
                    contentType = D.s(e.getValue());
                    break;
                }
            }
        }
        return contentType;
    }

    /**
     * The guess is based on the first characters, with no trimming. "{..." gives JSON, "a=1" gives
     * form-urlencoded, and plain text such as "hello" gives null.
     */
    public static String getContentTypeByBodyStr(String bodyStr) {
        if (bodyStr == null) {
            return null;
        }
        if (bodyStr.startsWith("{") || bodyStr.startsWith("[")) {
            return "application/json";
        } else if (bodyStr.startsWith("<?xml")) {
            return "text/xml";
        } else if (bodyStr.length() == 0 || bodyStr.contains("=")) { //空字符串把它当作urlencode
            return "application/x-www-form-urlencoded";
        }
        return null;
    }

    public static String findBoundaryInHeaders(Map<String, Object> webReqHeaders) {
        String contentType = getContentType(webReqHeaders);
        // A boundary is extracted only for multipart/form-data content types.
        if (contentType == null || !contentType.contains("multipart/form-data")) {
            return null;
        }
        String tag = "boundary=";
        int i = contentType.indexOf(tag);
        // Everything after "boundary=" is taken. For "multipart/form-data; boundary=abc" this
        // returns "abc". The tag must not sit at index 0.
        if (i > 0) {
            return D.s(contentType.substring(i + tag.length()));
        }
        return null;
    }

    public static String generateMultipartContentType(String boundary) {
        // A null boundary is replaced by a freshly generated one.
        String s = boundary != null ? boundary : newBoundary();
        return "multipart/form-data; boundary=" + s;
    }

    public static String newBoundary() {
        // Each call hashes a new random UUID, so successive boundaries differ in their suffix.
        return "--------------------ISCB" + Hash.mur32(new Object[]{UUID.randomUUID()});
    }

    public static Map<String, Object> xmlToMap(String xmlStr) {
        // The root element itself is dropped, and only its child nodes are converted by
        // WebServiceStub.wrap. A null result becomes an immutable empty map, and a non-map result
        // is rejected with its class name.
        Document doc = Xml.parse(xmlStr);
        Node node = doc.getDocumentElement();
        Object wrap = WebServiceStub.wrap(node.getChildNodes());
        if (wrap == null) {
            return Collections.emptyMap();
        }
        if (wrap instanceof Map) {
            return (Map<String, Object>) wrap;
        }
        throw new UnsupportedOperationException(
                String.format(ResManager.loadKDString("xml片段只支持返回map类型数据，当前返回了%s",
                        "Util_30", "isc-iscb-platform-core", new Object[0]), wrap.getClass())
        );
    }

    /**
     * Builds a new document, attaches the named root to it and returns the root, which stays owned
     * by that document.
     */
    private static Element createRootElement(String rootName) {
        Document doc = Xml.newDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        return root;
    }

    /**
     * A List value expands into repeated pairs with the same key. Example: encode("id", [1, 2])
     * gives "id=1&id=2", and an empty list gives "".
     */
    public static String encode(String k, Object v) {
        if (v instanceof List) {
            List<Object> value = (List<Object>) v;
            return encodeListValue(k, value);
        } else {
            return encodeSingleValue(k, v);
        }
    }

    private static String encodeListValue(String k, List<Object> v) {
        StringBuilder s = new StringBuilder();
        for (Object e : v) {
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(encodeSingleValue(k, e));
        }
        return s.toString();
    }

    private static String encodeSingleValue(String k, Object v) {
        StringBuilder s = new StringBuilder();
        s.append(encodeWhenNotContainPercent(k));
        s.append('=');
        // A null value encodes as "key=" with nothing after the '='.
        String value = v == null ? "" : v.toString();
        s.append(encodeWhenNotContainPercent(value));
        return s.toString();
    }

    /**
     * Entries are joined with '&' in the map's iteration order, so a LinkedHashMap keeps the
     * parameter order.
     */
    public static String encode(Map<String, Object> data) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            String key = e.getKey();
            Object v = e.getValue();
            s.append(encode(key, v));
        }
        return s.toString();
    }

    /**
     * A string that already contains '%' is treated as encoded and passed through unchanged, so
     * "50%" stays as it is while "a b" becomes "a+b".
     */
    private static String encodeWhenNotContainPercent(String sourceStr) {
        if (sourceStr.contains("%")) {
            return sourceStr;
        }
        return encode(sourceStr);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every JVM must support. Any failure is rethrown as
            // CommonError.INVALID_CHARSET.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw CommonError.INVALID_CHARSET.create(e, new String[]{"UTF-8"});
        }
    }

    /**
     * Only these exact boxed types are recognised. Float, Short, BigInteger and null all give
     * UNKNOWN.
     */
    public static IscFieldType getIscFieldTypeFromValue(Object object) {
        if (object instanceof Integer) {
            return IscFieldType.INT;
        }
        if (object instanceof Boolean) {
            return IscFieldType.BOOLEAN;
        }
        if (object instanceof String) {
            return IscFieldType.STRING;
        }
        if (object instanceof Long) {
            return IscFieldType.LONG;
        }
        if (object instanceof Double) {
            return IscFieldType.DOUBLE;
        }
        if (object instanceof BigDecimal) {
            return IscFieldType.DECIMAL;
        }
        return IscFieldType.UNKNOWN;
    }

    public static boolean isEmpty(Object val) {
        // The check goes through toString, so a blank string such as " " counts as non-empty.
        return val == null || val.toString().length() == 0;
    }

    public static Map<String, Object> getDataMap(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }
        // OrderedField keeps the JSON key order in the parsed maps.
        Object o = JSON.parse(jsonStr, new Feature[]{Feature.OrderedField});
        Map<String, Object> mapValue = null;
        // For an array only the first element is used, and only if it is an object. "[]", "[1]"
        // and scalar JSON such as "5" all give null.
        if (o instanceof List) {
            List<Map<String, Object>> listValue = (List<Map<String, Object>>) o;
            Object firstVal = listValue.isEmpty() ? null : listValue.get(0);
            if (firstVal instanceof Map) {
                mapValue = (Map<String, Object>) firstVal;
            }
        } else if (o instanceof Map) {
            mapValue = (Map<String, Object>) o;
        }
        return mapValue;
    }

    /*集成脚本模式生成HttpItem实现方式：
    打开Http录制
    编译集成脚本，若报错则抛出异常
    执行集成脚本
    返回HttpItem
    */
    public static HttpItem generateHttpItemFromIscScript(String IscScriptCode) {
        try {
            // Recording is switched on before compiling, so HTTP calls made during eval are seen
            // by HttpRecorder.
            HttpRecorder.openRecording();
            Script script;
            try {
                script = IscScript.compile(IscScriptCode, replaceHttpFunction());
            } catch (Throwable e) {
                // Only compile failures are wrapped here. Exceptions thrown by script.eval
                // propagate unchanged, though the finally block still closes recording.
                throw new IscBizException(ResManager.loadKDString("输入的集成脚本不合法，错误原因：", "Util_7", "isc-iscb-platform-core", new Object[0]), e);
            }
            script.eval();
            return HttpRecorder.getHttpItem();
        } finally {
            HttpRecorder.closeRecording();
        }
    }

    public static DynamicObject queryConnTypeByConn(DynamicObject cn) {
        // Matches the connection type whose number equals the connection's database_type field and
        // loads it from the cache.
        QFilter qFilter = new QFilter("number", "=", cn.getString("database_type"));
        return BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type", new QFilter[]{qFilter});
    }

    public static HashMap<String, Object> replaceHttpFunction() {
        // Every call builds new stub instances, each keyed by its own name(). Two stubs reporting
        // the same name would overwrite each other.
        HashMap<String, Object> ctx = new HashMap<>();
        HttpAccessStub httpAccessStub = new HttpAccessStub();
        HttpGetStub httpGetStub = new HttpGetStub();
        HttpPostStub httpPostStub = new HttpPostStub();
        HttpInvokeStub httpInvokeStub = new HttpInvokeStub();
        ctx.put(httpAccessStub.name(), httpAccessStub);
        ctx.put(httpGetStub.name(), httpGetStub);
        ctx.put(httpPostStub.name(), httpPostStub);
        ctx.put(httpInvokeStub.name(), httpInvokeStub);
        HttpToolKitStub httpToolKitStub = new HttpToolKitStub();
        ctx.put(httpToolKitStub.name(), httpToolKitStub);
        return ctx;
    }

    public static boolean isDebugMode() {
        // Debug mode is on in dev or test environments, or when D.x treats the tenant property
        // isc_debug_mode as true.
        return SystemContext.isDevEnv() || SystemContext.isTestEnv() || D.x(ContextUtil.getTenantProperty("isc_debug_mode"));
    }
}
