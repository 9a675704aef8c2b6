/*
 * Holds flat request-header parameter definitions, with no nesting, no arrays and no example
 * column. It turns them into example maps, a script fragment of header entries, or evaluated
 * header values. Params with a constant value and params without one are split between the two
 * example methods. getHeaderString chooses for each param between a JSON literal, an expression
 * passed through as written, and a $head lookup.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class WebReqHeader implements Const {

    private Map<String, Param> nameToParam = new LinkedHashMap<>();


    /**
     * Each row becomes a param with isArray false and a null example; when a name repeats, the
     * later row wins.
     */
    public WebReqHeader(DynamicObjectCollection reqHeaderEntries) {
        for (DynamicObject headEntry : reqHeaderEntries) {
            long id = D.l(headEntry.get("id"));
            String name = D.s(headEntry.get("req_h_param_name"));
            String desc = D.s(headEntry.get("req_h_param_desc"));
            String value = D.s(headEntry.get("req_h_param_value"));
            String type = D.s(headEntry.get("req_h_param_type"));
            boolean required = D.x(headEntry.get("req_h_param_required"));
            Param param = new Param(id, name, desc, type, false, required, null, value);
            nameToParam.put(name, param);
        }
    }

    /**
     * The opposite of getExampleXParamMap: it lists only params that have a constant, mapped to
     * that constant. For header a with constant x and header b with none, this gives {a=x}, and
     * the other method gives {b=b's test value}.
     */
    public Map<String, Object> getExampleParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                String paramValue = param.getParamValue();
                if (paramValue != null) {
                    ret.put(filedName, paramValue);
                }
            }
        }
        return ret;
    }

    public Map<String, Object> getExampleXParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                String paramValue = param.getParamValue();
                if (paramValue == null) {
                    ret.put(filedName, param.getTestValue());
                }
            }
        }
        return ret;
    }

    /**
     * Builds indented "name":expr lines joined by a comma and newline, with no surrounding braces.
     * For header token with no constant the line is "token":$head."token"; with $sys.now it is
     * "token":$sys.now; with abc it is "token":"abc".
     */
    public String getHeaderString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Param> e : nameToParam.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",\n");
            }
            String fieldName = e.getKey();
            sb.append("    \"").append(fieldName).append('"').append(':');
            Param param = e.getValue();
            String paramValue = param.getParamValue();

            if (paramValue == null) {//常量值为空
                sb.append("$head.").append('"').append(fieldName).append('"');
            } else if (paramValue.startsWith("$")) {//常量值$开头，输出原文如 $sys.now
                sb.append(paramValue);
            } else if (paramValue.startsWith("<%") && paramValue.endsWith("%>")) {
                sb.append("$head.").append('"').append(fieldName).append('"');
            } else {//其他情况输出JSON字符串
                sb.append(JSON.toJSONString(paramValue));
            }
        }
        return sb.toString();
    }

    /**
     * Ignores the header params; the format is chosen from the content type alone.
     */
    public FormatType getFormatType(String contentType) {
        return FormatType.getFormatTypeByContentType(contentType);
    }

    /**
     * 计算值
     */
    public Map<String, Object> eval(Map<String, Object> ctx) {
        try {
            // Empty params are never omitted here, unlike in the body.
            return Util.evalParam(nameToParam, ctx, false);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("请求头参数转换出错：",
                    "WebReqHeader_0", "isc-iscb-platform-core"), e);
        }
    }

    public Map<String, Param> getNameToParam() {
        return Collections.unmodifiableMap(nameToParam);
    }

}
