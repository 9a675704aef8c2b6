/*
 * Builds the response-body parameter tree the same way as the request body, with each child
 * attached to an earlier row by pid, and maps a raw response through it. eval uses a Map directly
 * and parses a String only when it holds a JSON object. Anything else, including JSON arrays and
 * plain text, is passed back unchanged.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

public class WebRespBody implements Const {

  private Map<String, Param> nameToParam = new LinkedHashMap<>();

  public WebRespBody(DynamicObjectCollection webRespBody) {
    Map<Long, Param> idToParam = new HashMap<>(8);
    for (DynamicObject bodyEntry : webRespBody) {
      long id = D.l(bodyEntry.get("id"));
      long pid = D.l(bodyEntry.get("pid"));
      String name = D.s(bodyEntry.get("resp_b_param_name"));
      String desc = D.s(bodyEntry.get("resp_b_param_desc"));
      String value = D.s(bodyEntry.get("resp_b_param_value"));
      String type = D.s(bodyEntry.get("resp_b_param_type"));
      boolean isArray = D.x(bodyEntry.get("resp_b_param_is_array"));
      boolean required = D.x(bodyEntry.get("resp_b_param_required"));
      String exampleValue = D.s(bodyEntry.get("resp_b_param_example"));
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
   * null gives null. For the string {"a":1} the text is parsed and then evaluated, while [1] or ok
   * comes back as the original string.
   */
  public Object eval(Object result) {
    if (null == result) return null;
    if (result instanceof Map) {
      return Util.evalParam(nameToParam, (Map) result, false);
    }
    if (result instanceof String) {
      return handleString(result);
    }
    return result;
  }

  private Object handleString(Object result) {
    String resultStr = D.s(result);
    if (JSON.isValidObject(resultStr)) {
      // OrderedField keeps the response's key order in the parsed object.
      JSONObject jsonObject = JSON.parseObject(resultStr, Feature.OrderedField);
      return Util.evalParam(nameToParam, jsonObject, false);
    }
    return result;
  }

  public Map<String, Object> getExampleParamMap() {
    Map<String, Object> ret = new LinkedHashMap<>();
    if (!nameToParam.isEmpty()) {
      for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
        String filedName = entry.getKey();
        Param param = entry.getValue();
        if (null == param.getParamValue()) {//常量值为空才显示示例字段的值
          ret.put(filedName, param.getTestValue());
        }
      }
    }
    return ret;
  }

  public Map<String, Param> getNameToParam() {
    return Collections.unmodifiableMap(nameToParam);
  }

}
