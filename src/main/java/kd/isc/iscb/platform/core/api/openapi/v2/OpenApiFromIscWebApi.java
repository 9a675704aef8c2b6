/*
 * Turns a web API definition into the request and response parameter rows of a version 2 custom
 * open API record. makeBodyEntries rebuilds the request rows from URL parameters, request headers
 * and request body, in that order. It keeps only parameters whose value is empty and hangs each
 * non-empty group under its own top-level STRUCT row named queryParam, head or body.
 * makeRespEntries rebuilds the response rows from the response body with no wrapping row. Both
 * walk nested parameters recursively, giving every row a fresh generated id and linking it to its
 * parent through pid and a level counter.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.webapi.Param;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.platform.core.api.webapi.WebReqHeader;
import kd.isc.iscb.platform.core.api.webapi.WebRespBody;
import kd.isc.iscb.platform.core.api.webapi.WebUrlParam;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class OpenApiFromIscWebApi extends OpenApiVersion2Builder {


    @Override
    protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
        // Existing rows are cleared first, so republishing replaces the old parameter tree instead
        // of appending to it.
        inputEntries.clear();

        DynamicObjectCollection web_url_params = api.getDynamicObjectCollection("web_url_params");
        // Copied into a LinkedHashMap so the order given by WebUrlParam is kept through filtering
        // and row creation.
        Map<String, Param> urlNameToParam = new LinkedHashMap<>(new WebUrlParam(web_url_params).getNameToParam());
        Map<String, Param> newParam = getNewParam(urlNameToParam);
        if (!newParam.isEmpty()) {
            long urlParamId = IDService.get().genLongId();
            OpenApiField urlParam = new OpenApiField("queryParam", "STRUCT");
            // The group row sits at level 1 under pid 0, and its children go in at level 2 with
            // pid set to this id. A URL parameter with one child therefore gives queryParam at
            // level 1, the parameter at level 2 and the child at level 3.
            IscApiUtil.addInputField(inputEntries, 0L, urlParamId, 1, urlParam);
            this.addInputBodyField(inputEntries, newParam, urlParamId, 2);
        }
        DynamicObjectCollection web_req_header = api.getDynamicObjectCollection("web_req_header");
        Map<String, Param> headNameToParam = new LinkedHashMap<>(new WebReqHeader(web_req_header).getNameToParam());
        Map<String, Param> newHeadNameToParam = getNewParam(headNameToParam);
        if (!newHeadNameToParam.isEmpty()) {
            long headId = IDService.get().genLongId();
            OpenApiField header = new OpenApiField("head", "STRUCT");
            IscApiUtil.addInputField(inputEntries, 0L, headId, 1, header);
            this.addInputBodyField(inputEntries, newHeadNameToParam, headId, 2);
        }
        DynamicObjectCollection web_req_body = api.getDynamicObjectCollection("web_req_body");
        Map<String, Param> bodyToParam = new LinkedHashMap<>(new WebReqBody(web_req_body).getNameToParam());
        Map<String, Param> newBodyToParam = getNewParam(bodyToParam);
        if (!newBodyToParam.isEmpty()) {
            long bodyId = IDService.get().genLongId();
            OpenApiField body = new OpenApiField("body", "STRUCT");
            IscApiUtil.addInputField(inputEntries, 0L, bodyId, 1, body);
            this.addInputBodyField(inputEntries, newBodyToParam, bodyId, 2);
        }
        return inputEntries;
    }

    /**
     * Keeps, in order, only parameters whose paramValue is empty per StringUtil.isEmpty, so
     * parameters that already carry a value are left out of the published input; an empty result
     * means the caller adds no group row.
     */
    public Map<String, Param> getNewParam(Map<String, Param> nameToParam) {
        Map<String, Param> newParam = new LinkedHashMap<>();
        for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
            if (StringUtil.isEmpty(entry.getValue().getParamValue())) {
                newParam.put(entry.getKey(), entry.getValue());
            }
        }
        return newParam;
    }

    /**
     * Adds one row per parameter and recurses depth first into child parameters, so each parent
     * row is followed directly by its descendants in the collection.
     */
    private void addInputBodyField(DynamicObjectCollection inputEntries, Map<String, Param> nameToParam, long parentId, int level) {
        for (Map.Entry<String, Param> paramEntry : nameToParam.entrySet()) {
            Param param = paramEntry.getValue();
            DynamicObject inputEntry = inputEntries.addNew();
            long paramID = IDService.get().genLongId();
            inputEntry.set("id", paramID);
            inputEntry.set("paramname", param.getName());
            inputEntry.set("bodyparamdes", param.getDesc());
            // An example of exactly "-" is stored as is; any other value goes through
            // StringUtil.trim with 50 and is then written as a JSON string literal, so abc is
            // stored as "abc" including the quotes.
            inputEntry.set("example", "-".equals(param.getExampleValue()) ? "-" : JSON.toJSONString(StringUtil.trim(param.getExampleValue(), 50)));
            inputEntry.set("paramtype", OpenApiField.structTypeToOpenApiType(param.getType()).type());
            inputEntry.set("is_req_mul_value", param.isArray());
            inputEntry.set("must", param.isRequired() ? "1" : "0");
            inputEntry.set("pid", parentId);
            // The request level is stored as a string via D.s, whereas addOutputBodyField sets
            // resp_level to the int itself.
            inputEntry.set("body_level", D.s(level));
            if (param.getNameToChildParam() != null && !param.getNameToChildParam().isEmpty()) {
                addInputBodyField(inputEntries, param.getNameToChildParam(), paramID, level + 1);
            }
        }
    }

    /**
     * Mirrors addInputBodyField for the response columns, with no required flag.
     */
    private void addOutputBodyField(DynamicObjectCollection outputEntries, Map<String, Param> nameToParam, long parentId, int level) {
        for (Map.Entry<String, Param> paramEntry : nameToParam.entrySet()) {
            Param param = paramEntry.getValue();
            DynamicObject outputEntry = outputEntries.addNew();
            long paramID = IDService.get().genLongId();
            outputEntry.set("id", paramID);
            outputEntry.set("respparamname", param.getName());
            outputEntry.set("respdes", param.getDesc());
            outputEntry.set("respparamtype", OpenApiField.structTypeToOpenApiType(param.getType()).type());
            outputEntry.set("respexample", "-".equals(param.getExampleValue()) ? "-" : JSON.toJSONString(StringUtil.trim(param.getExampleValue(), 50)));
            outputEntry.set("is_resp_mul_value", param.isArray());
            outputEntry.set("pid", parentId);
            outputEntry.set("resp_level", level);
            if (param.getNameToChildParam() != null && !param.getNameToChildParam().isEmpty()) {
                addOutputBodyField(outputEntries, param.getNameToChildParam(), paramID, level + 1);
            }
        }
    }

    @Override
    protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
        outputEntries.clear();
        Map<String, Param> respNameToParam = new WebRespBody(api.getDynamicObjectCollection("web_resp_body")).getNameToParam();
        // Response parameters attach directly at level 1 under pid 0 with no group row, and none
        // are filtered by paramValue.
        if (!respNameToParam.isEmpty()) {
            this.addOutputBodyField(outputEntries, respNameToParam, 0L, 1);
        }
        return outputEntries;
    }


}
