/*
 * Runs an internal API as a flow step. On every call it first checks that the input and output
 * parameter names configured in the flow still match the names the API resource reports for this
 * id, and throws a business exception on any mismatch. It then evaluates each configured input
 * against the execution, passes the inputs and the caller to the resource, and writes the result
 * back through the output setters. With one output the whole result goes to that setter; with
 * several, the result must be a Map keyed by output name.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.api.ApiResourceType;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * 调用内部API的应用。
 */
public class ApiFunctionApplication implements Application {
    private long id;
    private ApiResourceType apiResource;
    private Map<String, Object> input;
    private Map<String, ExprSetter> output;
    private String caller;

    public ApiFunctionApplication(long id, ApiResourceType apiResource, Map<String, Object> input, Map<String, ExprSetter> output, String caller) {
        this.id = id;
        this.apiResource = apiResource;
        this.input = input;
        this.output = output;
        this.caller = caller;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        // The checks run here rather than in the empty compile, so a changed API is caught when
        // the step runs, before any call is made.
        checkInput();
        checkOutput();

        Map<String, Object> data = getInputMap(e, input);
        Object result = apiResource.invoke(id, data, caller);
        setRuntimeVar(e, result);
    }

    private void checkInput() {
        Map<String, Object> inputNames = apiResource.getInputNames(id);
        // The size check catches added or removed parameters. For example, if the API reports 3
        // inputs and the flow configured 2, it throws with 3 and 2 filled in.
        if (inputNames.size() != input.size()) {
            throw new IscBizException(String.format(ResManager.loadKDString("配置的输入参数与实际的输入参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。API的输入变量长度：%1$s，流程中配置的输入变量长度是：%2$s", "ApiFunctionApplication_5", "isc-iscb-platform-core", new Object[0]), inputNames.size(), input.size()));
        }
        // Sizes are already equal and map keys are unique, so every configured key being found
        // means the two key sets are identical. For example, API {a,b} against configured {a,c}
        // gives a count of 1, not 2, so it throws.
        if (!isAllContains(inputNames, input)) {
            throw new IscBizException(ResManager.loadKDString("配置的输入参数与实际的输入参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。", "ApiFunctionApplication_2", "isc-iscb-platform-core",
                    new Object[0]));
        }
    }

    private void checkOutput() {
        Map<String, Object> outputNames = apiResource.getOutputNames(id);
        if (outputNames.size() != output.size()) {
            throw new IscBizException(ResManager.loadKDString("配置的输出参数与实际的输出参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。", "ApiFunctionApplication_3", "isc-iscb-platform-core",
                    new Object[0]));
        }
        if (!isAllContainsOut(outputNames, output)) {
            throw new IscBizException(ResManager.loadKDString("配置的输出参数与实际的输出参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。", "ApiFunctionApplication_3", "isc-iscb-platform-core",
                    new Object[0]));
        }
    }

    private void setRuntimeVar(Execution e, Object result) {
        // With a single output the result is assigned whole, whatever its key name is; a null
        // setter means the value is dropped.
        if (output.size() == 1) {
            ExprSetter s = output.values().toArray(new ExprSetter[0])[0];
            if (s != null) {
                s.set(e, result);
            }
        } else if (output.size() > 1) {
            if (result instanceof Map) {
                varValueSetter(e, (Map<String, Object>) result);
            } else {
                // Any non-Map result, including null, is rejected when more than one output is
                // configured.
                throw new IscBizException(String.format(ResManager.loadKDString("配置的输出参数多于1个，但是实际的输出结果是%s", "ApiFunctionApplication_6", "isc-iscb-platform-core", new Object[0]), result));
            }
        }
    }

    private void varValueSetter(Execution e, Map<String, Object> result) {
        for (Map.Entry<String, ExprSetter> entry : output.entrySet()) {
            ExprSetter s = entry.getValue();
            if (s != null) {
                // An output name absent from the result map receives whatever result.get returns,
                // which is null for ordinary maps.
                s.set(e, result.get(entry.getKey()));
            }
        }
    }

    /**
     * 获取API的入参Map
     */
    static Map<String, Object> getInputMap(Execution e, Map<String, Object> input) {
        // LinkedHashMap keeps the configured input order in the map sent to the API.
        Map<String, Object> apiInput = new LinkedHashMap<String, Object>(input.size());
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            // Each configured value is an expression or literal resolved against the current
            // execution by ExprUtil.evalAssignValue.
            apiInput.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
        }
        return apiInput;
    }

    /**
     * 检查map中所有keys是否都包含在maps中
     */
    private boolean isAllContains(Map<String, Object> map, Map<String, Object> maps) {
        int count = 0;
        for (Map.Entry<String, Object> entry : maps.entrySet()) {
            if (map.containsKey(entry.getKey())) {
                count++;
            }
        }
        // The count is compared with the API's name count, not the configured count, so extra
        // configured keys alone would not pass.
        return count == map.size();
    }

    /**
     * 检查map中所有keys是否都包含在maps中
     */
    private boolean isAllContainsOut(Map<String, Object> map, Map<String, ExprSetter> maps) {
        int count = 0;
        for (Map.Entry<String, ExprSetter> entry : maps.entrySet()) {
            if (map.containsKey(entry.getKey())) {
                count++;
            }
        }
        return count == map.size();
    }
}
