/*
 * Exposes service-flow APIs as a custom web API. A request carries apiNumber and caller in the
 * query string and the flow inputs in the body. handle resolves the API record, checks permission,
 * opens a call log through IscApicUtil and runs the work inside a trace. invokeApi checks that the
 * API and its service flow are enabled and released. getApiResult then either starts the released
 * flow asynchronously and returns only the process instance id, or executes it synchronously and
 * returns its output variables by name. A static block registers a companion open API service
 * whose plugin, ServiceFlowApiOutputDispatcher, returns the state and logs of a process instance.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.cache.data.ServiceFlowApi;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.trace.TraceTask;

public class ServiceFlowApiDispatcher implements IBillWebApiPlugin {
    private static final Log LOG = LogFactory.getLog(ServiceFlowApiDispatcher.class);
    private static final String API_NUMBER = "apiNumber";
    private static final String CALLER = "caller";
    static {
        try {
            registerApiService();
        } catch (Exception e) {
            LOG.warn("init ServiceFlowOutput api dispatcher failed." + e);
        }
    }

    /**
     * A failed permission check returns its result unchanged, before the API is looked up or a log
     * is opened. Failures inside the try block go to invokeEnd and come back as an error result
     * instead of being thrown.
     */
    public static ApiResult handle(String apiNumber, final String caller, final Map<String, Object> data) {
        ApiResult permResult = UserPermissionUtil.checkAPIPermByParam("isc_apic_by_sf", UserPermissionUtil.API_EXECUTE_PERMITEM);
        if (!permResult.getSuccess()) {
            return permResult;
        }
        final DynamicObject api = ServiceFlowApi.getByNumber(D.s(apiNumber));
        final DynamicObject log = IscApicUtil.invokeBegin(api, "isc_apic_by_sf", caller, data);

        try {
            Object output;
            // Without a log record from invokeBegin, the trace is keyed by EXE_APIF, the name
            // "isc_apic_by_sf/<apiNumber>" and the API id. Otherwise it is attached to that log
            // record under EXE_APIL.
            if (log == null) {
                output = TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_sf/" + apiNumber, api.getLong("id"),
                        new TraceTask() {
                            @Override
                            public Object invoke() {
                                return invokeApi(caller, data, api);
                            }
                        });
            } else {
                output = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, api);
                    }
                });
            }

            // invokeEnd gets the output here and the exception in the catch, so both outcomes
            // close the same log record.
            IscApicUtil.invokeEnd(log, output, api);
            return ApiResult.success(output);
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, api);
            return IscApiResult.ex(e);
        }
    }

    /**
     * The checks run in this order: trace switch, API enable flag, caller, flow enabled, flow
     * released. The first check that fails throws, and no flow is executed. The stored
     * service_flow_id is a definition id, and findReleasedFlowId maps it to the released flow id
     * that actually runs.
     */
    private static Map<String, Object> invokeApi(String caller, Map<String, Object> data, DynamicObject api) {
        TraceUtil.checkDisableTrace(api);
        checkApiEnabled(api);
        IscApicUtil.checkCaller(api, "isc_apic_by_sf", caller);
        long defineId = api.getLong("service_flow_id");
        checkServiceFlowEnabled(defineId);
        checkServiceFlowReleased(api);
        long flowId = ServiceFlowParser.findReleasedFlowId(defineId);
        return getApiResult(data, api, flowId);
    }

    private static void checkApiEnabled(DynamicObject api) {
        // Only the value "0" counts as disabled; any other stored value lets the call through.
        if ("0".equals(api.get("enable"))) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码是%1$s的服务流程API已禁用，禁止访问。", "ServiceFlowApiDispatcher_11", "isc-iscb-platform-core"), api.getString("number")));
        }
    }

    private static Map<String, Object> getApiResult(Map<String, Object> data, DynamicObject api, long flowId) {
        // The pool is disposed in the finally block, so it is released even when execution throws.
        DataSourceResource.createConnectionPool();
        try {
            boolean isAsyn = api.getBoolean("asyn");
            Map<String, Object> output;
            // An asynchronous call is answered only by its process instance id, so this mode
            // rejects APIs configured to run without an instance.
            if (isAsyn) {
                checkAsynAndWithoutProcInst(api);
                output = getAsynOutputData(data, flowId);
            } else {
                Pair<Long, Object[]> pair = executeServiceFlow(data, api, flowId);
                output = getOutput(flowId, pair);
            }

            return output;
        } finally {
            DataSourceResource.disposeConnectionPool();
        }
    }

    /**
     * Public entry that turns a synchronous execution result into the response map: the output
     * variables first, then the id/output wrapper.
     */
    public static Map<String, Object> getOutput(long flowId, Pair<Long, Object[]> pair) {
        Map<String, Object> outVar = getSyncOutputVar(flowId, pair);
        return getSyncOutputData(pair, outVar);
    }

    /**
     * Result shape is {"id": process instance id, "output": variables}. The id is 0 when the flow
     * ran without an instance.
     */
    public static Map<String, Object> getSyncOutputData(Pair<Long, Object[]> pair, Map<String, Object> outVar) {
        Map<String, Object> output = new HashMap<String, Object>(2);
        output.put("id", pair.getKey());
        output.put("output", outVar);
        return output;
    }

    private static Map<String, Object> getAsynOutputData(Map<String, Object> data, long flowId) {
        // Inputs are built the same way as for synchronous calls, but the flow is only started.
        // The caller gets the instance id and must query the result later.
        long procInst = ServiceFlowEngine.createAndStart(flowId, getInputs(data, flowId).toArray());
        Map<String, Object> output = new HashMap<String, Object>(1);
        output.put("id", procInst);
        return output;
    }

    private static void checkAsynAndWithoutProcInst(DynamicObject api) {
        if (api.getBoolean("no_proc_inst")) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码是%1$s的服务流程API在异步模式下不允许打开无实例模式。", "ServiceFlowApiDispatcher_15", "isc-iscb-platform-core"), api.getString("number")));
        }
    }

    /**
     * A null result array means the flow has not finished, and a single "state" message replaces
     * the variables. Otherwise output variable i takes result element i in declaration order; for
     * example, variables [a, b] and result [1, 2] give {a=1, b=2}. The LinkedHashMap keeps that
     * order.
     */
    private static Map<String, Object> getSyncOutputVar(long flowId, Pair<Long, Object[]> pair) {
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();
        Map<String, Object> outVar = new LinkedHashMap<String, Object>();
        if (pair.getValue() == null) {
            outVar.put("state", ResManager.loadKDString("流程未结束，请检查流程中是否包含时间等待节点、事件等待节点和子流程节点等异步处理节点，或在节点上启用了错误时自动重试机制。",
                    "ServiceFlowApiDispatcher_2", "isc-iscb-platform-core"));
        } else {
            for (int i = 0; i < variables.size(); i++) {
                outVar.put(variables.get(i).getName(), ((Object[]) pair.getValue())[i]);
            }
        }
        return outVar;
    }

    private static Pair<Long, Object[]> executeServiceFlow(Map<String, Object> data, DynamicObject api, long flowId) {
        boolean withoutProcInst = api.getBoolean("no_proc_inst");
        List<Object> inputs = getInputs(data, flowId);
        return executeServiceFlow(flowId, inputs, withoutProcInst);
    }

    /**
     * Without a process instance there is no id to report, so the pair key is fixed at 0L.
     */
    public static Pair<Long, Object[]> executeServiceFlow(long flowId, List<Object> inputs, boolean withoutProcInst) {
        if (withoutProcInst) {
            Object[] result = ServiceFlowEngine.executeWithoutProcInst(flowId, inputs.toArray(), Collections.emptyMap());
            return new Pair<Long, Object[]>(0L, result);
        }
        return ServiceFlowEngine.createAndExecute(flowId, inputs.toArray(), Collections.emptyMap());
    }

    /**
     * Inputs are positional: one per declared input variable, in flow order, looked up in data by
     * name. Missing keys become null and extra keys are ignored. For example, variables [x, y] and
     * data {y=5, z=1} give [null, 5].
     */
    private static List<Object> getInputs(Map<String, Object> data, long flowId) {
        Flow flow = ServiceFlowParser.getFlow(flowId);
        List<? extends Variable> vars = flow.getInputVariables();
        List<Object> inputs = new ArrayList<>(vars.size());
        for (Variable v : vars) {
            inputs.add(data.get(v.getName()));
        }
        return inputs;
    }

    private static void checkServiceFlowReleased(DynamicObject api) {
        long flowId = api.getLong("service_flow_id");
        DynamicObject flow = ServiceFlow.get(flowId);
        if (!flow.getBoolean("is_released")) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("编码是%s未发布，请先发布服务流程。", "ServiceFlowApiDispatcher_9", "isc-iscb-platform-core"), flow.getString("number")));
        }
    }

    // 检查API对应的服务流程是否启用，如果全局配置中启用状态控制开关打开，那么对应服务流程必须启用，否则不允许基于API功能局执行
    private static void checkServiceFlowEnabled(long defineId) {
        DynamicObject flow = ServiceFlow.get(defineId);
        if (!flow.getBoolean("enable") && AppParameterServiceHelper.isEnableControl()) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为：%s的服务流程未启用.", "ServiceFlowApiDispatcher_10", "isc-iscb-platform-core"), flow.getString("number")));
        }
    }

    /**
     * Idempotent: it returns at once if a service numbered SFApiOutputDispatcher exists. Otherwise
     * it saves one at /app/iscb/SFApiOutputDispatcher whose plugin JSON names
     * ServiceFlowApiOutputDispatcher.
     */
    public static void registerApiService() {
        QFilter filter = new QFilter("number", "=", "SFApiOutputDispatcher");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[] {filter});
        if (svc != null) {
            return;
        }

        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "SFApiOutputDispatcher");
        svc.set("name", ResManager.loadKDString("服务流程API输出结果转发", "ServiceFlowApiDispatcher_7", "isc-iscb-platform-core"));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("urlformat", "/app/iscb/SFApiOutputDispatcher");
        svc.set("reqtype", 0);
        svc.set("httpmethod", 1);
        svc.set("contenttype", 0);
        svc.set("creator", 1);
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        svc.set("modifier", 1);
        svc.set("modifytime", new Timestamp(System.currentTimeMillis()));
        // The description is set only when the entity type defines a "discription" property, so
        // saving also works on metadata without it.
        if (svc.getDataEntityType().getProperties().get("discription") != null) {
            svc.set("discription", ResManager.loadKDString("服务流程API输出结果转发", "ServiceFlowApiDispatcher_7", "isc-iscb-platform-core"));
        }
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.ServiceFlowApiOutputDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);
        ExecutionData.execute(svc, "save");
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> data = getStringData(ctx);
        Map<String, Object> query = getStringQuery(ctx);
        String apiNumber = D.s(query.get(API_NUMBER));
        String caller = D.s(query.get(CALLER));
        return handle(apiNumber, caller, data);
    }

    private Map<String, Object> getStringQuery(WebApiContext ctx) {
        Map<String, Object> query = ctx.getQueryString();
        // A missing query map and a missing apiNumber are rejected in the same way, before any
        // database lookup.
        if (query == null || query.get(API_NUMBER) == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("%s不能为空", "ServiceFlowApiDispatcher_12", "isc-iscb-platform-core"), API_NUMBER));
        }
        return query;
    }

    private Map<String, Object> getStringData(WebApiContext ctx) {
        Map<String, Object> data = ctx.getData();
        if (data == null) {
            data = new HashMap<String, Object>(1);
        }
        return data;
    }

    @Override
    public String getVersion() {
        return "1.1";
    }

}
