/*
 * Builds the tree of request-body parameter definitions from configuration rows and evaluates it
 * against a context to produce the body map. A row whose pid is above 0 becomes a child of the
 * earlier row with that id; other rows are top-level and keyed by name in row order. The
 * three-argument constructor then matches the top-level params against a privacy info map,
 * attaching a PrivacyQueryDto where a privacy_num is set and recursing into complex params.
 * Evaluation is delegated to Util.evalParam, and any exception is wrapped in a body conversion
 * error.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.privacy.PrivacyQueryDto;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class WebReqBody implements Const {

    /**
     * Holds top-level params only, keyed by name in row order; a repeated name replaces the
     * earlier param but keeps its position.
     */
    private Map<String, Param> nameToParam = new LinkedHashMap<>();
    /**
     * Stays 0 when the one-argument constructor is used; it is read only as the id given to
     * privacy query objects.
     */
    private long webApiId;

    public WebReqBody(DynamicObjectCollection webReqBody) {
        init(webReqBody);
    }

    public WebReqBody(long webApiId, DynamicObjectCollection webReqBody, Map<String,Object> privacyInfo) {
        this.webApiId = webApiId;
        init(webReqBody);
        initIsPrivacy(privacyInfo, nameToParam);
    }

    /**
     * A parent row has to come before its children, because idToParam holds only rows already
     * read.
     */
    private void init(DynamicObjectCollection webReqBody) {
        Map<Long, Param> idToParam = new HashMap<>(8);
        for (DynamicObject bodyEntry : webReqBody) {
            long id = D.l(bodyEntry.get("id"));
            long pid = D.l(bodyEntry.get("pid"));
            String name = D.s(bodyEntry.get("req_b_param_name"));
            String desc = D.s(bodyEntry.get("req_b_param_desc"));
            String value = D.s(bodyEntry.get("req_b_param_value"));
            String type = D.s(bodyEntry.get("req_b_param_type"));
            boolean isArray = D.x(bodyEntry.get("req_b_param_is_array"));
            boolean required = D.x(bodyEntry.get("req_b_param_required"));
            String exampleValue = D.s(bodyEntry.get("req_b_param_example"));
            Param param = new Param(id, name, desc, type, isArray, required, exampleValue, value);
            if (pid > 0) {
                Param parentParam = idToParam.get(pid);
                parentParam.addChildParam(param);
            } else {
                nameToParam.put(name, param);
            }
            idToParam.put(id, param);
        }
    }

    /**
     * The fields map is keyed by field name. Each matched field map may carry privacy_num, and for
     * a complex param it also serves as the privacyInfo for the recursive call, which reads its
     * own fields map for the child params. A null privacyInfo means there are no privacy settings.
     */
    private void initIsPrivacy(Map<String,Object> privacyInfo, Map<String, Param> nameToParam){
        if (privacyInfo == null) return;
        Map<String,Map<String,Object>> fields = (Map<String, Map<String, Object>>) privacyInfo.get("fields");
        for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
            String fieldName = entry.getKey();
            Param param = entry.getValue();
            param.getType();
            Map<String, Object> field = fields.get(fieldName);
            if (field != null) {
                String strategyNum = D.s(field.get("privacy_num"));
                if (strategyNum != null){
                    PrivacyQueryDto privacyQueryDto = new PrivacyQueryDto(webApiId, fieldName, strategyNum);
                    param.setPrivacyQueryDto(privacyQueryDto);
                }
                if (param.isComplex())
                    initIsPrivacy(field, param.getNameToChildParam());
            }
        }
    }

    /**
     * Lists only the top-level params that have no constant value, each mapped to its test value.
     * The result is an empty map when there are no params or when every param has a constant.
     */
    public Map<String, Object> getExampleParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                if (null == param.getParamValue()) {
                    ret.put(filedName, param.getTestValue());
                }
            }
        }
        return ret;
    }

    /**
     * omitEmptyParams is passed through to Util.evalParam; the header and URL versions always pass
     * false.
     */
    public Map<String, Object> eval(Map<String, Object> ctx, boolean omitEmptyParams) {
        try {
            return Util.evalParam(nameToParam, ctx, omitEmptyParams);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("请求体参数转换出错：",
                    "WebReqBody_0", "isc-iscb-platform-core"), e);
        }
    }

    public boolean isEmpty() {
        return CollectionUtils.isEmpty(nameToParam);
    }

    public Map<String, Param> getNameToParam() {
        return Collections.unmodifiableMap(nameToParam);
    }
}
