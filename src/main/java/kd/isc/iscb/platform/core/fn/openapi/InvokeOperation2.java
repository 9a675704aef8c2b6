/*
 * Script function invokeOperation2 that calls an OpenAPI endpoint through OpenApiSdkUtil with a
 * URL, a parameter map and optional HTTP headers, and returns the result converted by fastjson's
 * JSON.toJSON.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 请求云端接口
 */
public class InvokeOperation2 implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // At least three arguments are required, though the third may be null; further arguments
        // are accepted and ignored.
        if (args == null || args.length < 3) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("OpenAPI.invokeOperation2函数要求入参个数为3，当前参数个数为：%s", "InvokeOperation2_1", "isc-iscb-platform-core"), args == null ? 0 : args.length));
        }
        String apiUrl = D.s(args[0]);
        Map<String, Object> params = (Map<String, Object>) args[1];
        // A null header argument becomes an empty map, so the SDK call always receives a map.
        Map<String, String> httpHeaders = args[2] == null ? new HashMap<>() : (Map<String, String>) args[2];
        return JSON.toJSON(OpenApiSdkUtil.invokeOpenApi(apiUrl, params, httpHeaders));
    }

    @Override
    public String name() {
        return "invokeOperation2";
    }
}
