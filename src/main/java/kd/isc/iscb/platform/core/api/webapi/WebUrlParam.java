/*
 * Turns URL parameter definitions into a query-string template and into script lines that define
 * the request url or relative path, and evaluates the params against a context. Array params are
 * also collected in listTypeParams. The query string holds a #{tmp_name} placeholder for each of
 * them, and getListVarDefineScript emits the matching var tmp_name line. Both script generators
 * put those lines before the url line, so each variable is defined before the line that refers to
 * it.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

public class WebUrlParam implements Const {

    private Map<String, Param> nameToParam = new LinkedHashMap<>();
    /**
     * Array params in row order, a subset of nameToParam; a repeated array name adds a second
     * entry here while the map keeps one.
     */
    private List<Param> listTypeParams = new ArrayList<>();

    public WebUrlParam(DynamicObjectCollection urlParamEntries) {
        for (DynamicObject urlParamEntry : urlParamEntries) {
            String name = D.s(urlParamEntry.get("url_param_name"));
            // A row with no name is dropped completely, so it never reaches the query string or
            // the array list.
            if (name == null) continue;
            long id = D.l(urlParamEntry.get("id"));
            String desc = D.s(urlParamEntry.get("url_param_desc"));
            String value = D.s(urlParamEntry.get("url_param_value"));
            String type = D.s(urlParamEntry.get("url_param_type"));
            boolean required = D.x(urlParamEntry.get("url_param_required"));
            boolean isArray = D.x(urlParamEntry.get("url_param_is_array"));
            Param param = new Param(id, name, desc, type, isArray , required, null, value);
            nameToParam.put(name, param);
            if (isArray) {
                listTypeParams.add(param);
            }
        }
    }


    /**
     * Example: a with no constant, b with constant x y, c with constant $ctx.id, and array d give
     * a=#{$urlParam.a}&b=x+y&c=#{$ctx.id}&#{tmp_d}. Keys and literal values are URL-encoded unless
     * they already contain a percent sign.
     */
    public String getQueryString() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Param> e : nameToParam.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }

            Param param = e.getValue();

            if (param.isArray()){
                s.append("#{tmp_").append(param.getName()).append('}');
                continue;
            }

            String key = e.getKey();
            s.append(encodeWhenNotContainPercent(key));
            s.append('=');

            String paramValue = param.getParamValue();//有参数赋值则取“url参数”的value的值
            if (paramValue == null) {// 无参数值，$urlParam.参数编码，如$urlParam.b
                s.append("#{").append("$urlParam.").append(param.getName()).append('}');
            } else if (paramValue.startsWith("$")) {//参数值以$开头的输出样式如： #{$ctx.resourceId}
                s.append("#{").append(paramValue).append('}');
            } else {
                s.append(encodeWhenNotContainPercent(paramValue));
            }
        }
        return s.toString();
    }

    /**
     * Any string containing a percent sign is taken as already encoded and kept verbatim, so it is
     * not encoded twice; a literal % that is not an escape is kept as well.
     */
    private String encodeWhenNotContainPercent(String sourceStr) {
        if (sourceStr.contains("%")){
            return sourceStr;
        } else {
            return encode(sourceStr);
        }
    }

    private String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
        }
    }

    /**
     * 计算值
     */
    public Map<String, Object> eval(Map<String, Object> ctx) {
        try {
            return Util.evalParam(nameToParam, ctx, false);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("URL参数转换出错：",
                    "WebUrlParam_0", "isc-iscb-platform-core"), e);
        }
    }

    /**
     * The output is any tmp_ lines, followed by var url = $$("#{$website}path?query"); where the ?
     * appears only when the query is not empty.
     */
    public String generateUrlScript(String urlPath) {
        return getListVarDefineScript() + this.getUrlDefineScript(urlPath);
    }

    /**
     * Same as generateUrlScript, but without the #{$website} prefix and assigned to relativePath.
     */
    public String generateRelativePathScript(String urlPath) {
        String urlPathAndQueryString = this.mergeUrlPathAndQueryString(urlPath, this.getQueryString());
        return getListVarDefineScript()
                + "var relativePath = $$(\"" + urlPathAndQueryString + "\");\n";
    }


    private String getUrlDefineScript(String urlPath) {
        String url = "#{$website}" + this.mergeUrlPathAndQueryString(urlPath, this.getQueryString());
        return "var url = $$(\"" + url + "\");\n";
    }

    /**
     * A null path becomes empty. Path /a with an empty query gives /a, and a null path with query
     * x=1 gives ?x=1.
     */
    private String mergeUrlPathAndQueryString(String urlPath, String queryString) {
        String mergeStr = "";
        if (urlPath != null) {
            mergeStr += urlPath;
        }
        if (queryString != null && queryString.length() > 0) {
            mergeStr += "?" + queryString;
        }
        return mergeStr;
    }

    private String getListVarDefineScript() {
        StringBuilder sb = new StringBuilder();
        // For array d this yields var tmp_d = ConvertToUrlEncodeString("d",$urlParam.d); the %1$s
        // index puts the same name in all three places.
        String formatStr = "var tmp_%1$s = ConvertToUrlEncodeString(\"%1$s\",$urlParam.%1$s);\n";
        for (Param listTypeParam : listTypeParams) {
            String varScript = String.format(formatStr, listTypeParam.getName());
            sb.append(varScript);
        }
        return sb.toString();
    }

    public Map<String, Param> getNameToParam() {
        return Collections.unmodifiableMap(nameToParam);
    }

    public Map<String, Object> getExampleParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                String paramValue = param.getParamValue();
                // Only params without a constant are listed, each with its test value; an empty
                // map results when every param has a constant.
                if (null == paramValue) {//常量值为空才显示示例字段的值
                    ret.put(filedName, param.getTestValue());
                }
            }
        }
        return ret;
    }
}
