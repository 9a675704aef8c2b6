/*
 * Runs configured APIs and handles their logging, tracing, statistics and access checks. invoke
 * first fills defaults into the parameters, then may save a start log. Inside a trace it runs, in
 * order, the trace switch, the enable check and the caller check, and only then the API. Success
 * and failure both go through invokeEnd, which updates counters, the log and the per-API stats.
 * Other helpers build input and output schemas and resource maps from configuration objects.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.AbstractApiDispatcher;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

public class IscApicUtil {

    private static Log logger = LogFactory.getLog(IscApicUtil.class);
    private static final String FIELD_CALLER="caller";

    /**
     * Positional form: it maps args onto input fields by order, then uses the map form. A count
     * mismatch throws IllegalArgumentException before anything is logged.
     */
    public static Object invoke(final IscApiMeta schema, final Object[] args,final String caller) {
        Map<String, Object> params = prepareParams(schema, args);
        return invoke(schema, params, caller);
    }

    /**
     * 调用API，记录调用日志与统计，异常时记录后重新抛出
     */
    public static Object invoke(final IscApiMeta schema, final Map<String, Object> params, final String caller) {

        // Defaults are applied before invokeBegin, so the start log records the final parameters,
        // including removals made by the omit-empty rule.
        setDefaultValue(schema.getInputs(), params, schema.shouldOmitEmptyParams());

        // Null when logging is off for this API; the later steps all accept a null log.
        DynamicObject log = invokeBegin(schema, caller, params);

        try {
            Object result = invokeWithTrace(caller, schema, params, log);
            // On success the result is first converted by resultToMap. On failure the Throwable
            // itself is passed on, and that is how refreshCounter and refreshInvokeStat tell the
            // two apart.
            invokeEnd(log, AbstractApiDispatcher.resultToMap(schema, result), schema.getDynamicObject());
            return result;
        } catch (Throwable e) {
            invokeEnd(log, e, schema.getDynamicObject());
            throw e;
        }
    }

    private static Object invokeWithTrace(final String caller, final IscApiMeta schema, final Map<String, Object> params, final DynamicObject log) {

        Object result;

        // With no log, the trace is labelled "type/number" with the API id. With a log, the trace
        // uses the log's stored params and log id, which ties the trace to the log row.
        if (log == null) {
            result = TraceStack.run(TraceType.EXE_APIF, schema.getType() + "/" + schema.getNumber(),schema.getId(), new TraceTask() {
                @Override
                public Object invoke() {
                    return invokeApi(caller, schema, params);
                }
            });
        } else {
            result = TraceStack.run(TraceType.EXE_APIL, log.getString("params"), log.getLong("id"), new TraceTask() {
                @Override
                public Object invoke() {
                    return invokeApi(caller, schema, params);
                }
            });
        }

        return result;
    }

    /**
     * The checks run inside the trace, so a disabled or unauthorized API still leaves a trace
     * entry. Their exceptions are not wrapped as invocation failures.
     */
    private static Object invokeApi(final String caller, final IscApiMeta schema, final Map<String, Object> params) {
        //无需输出链路
        checkDisableTrace(schema);

        checkEnable(schema);

        checkCaller(schema, caller);
        return invokeApi(schema, params);
    }

    private static void checkDisableTrace(IscApiMeta schema) {
        if(schema.isDisableTrace()){
            TraceManager.disableTrace();
        }
    }

    private static void checkEnable(IscApiMeta schema) {
        // A disabled API is rejected only while the app's enable-control parameter is on;
        // otherwise it runs anyway.
        if(!schema.isEnabled() && AppParameterServiceHelper.isEnableControl()) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码为:%s的API未启用.", "IscApicUtil_10", "isc-iscb-platform-core", new Object[0]),schema.getNumber()));
        }
    }

    private static Object invokeApi(IscApiMeta schema, Map<String, Object> params) {
        try {
            // Only failures from schema.invoke are wrapped, as API_INVOCATION_FAILED with number,
            // type and cascaded message.
            return schema.invoke(params);
        } catch (Throwable e) {
            throw ApicError.API_INVOCATION_FAILED.create(e,
                    new String[]{schema.getNumber(), schema.getType(), StringUtil.getCascadeMessage(e)});
        }
    }

    /**
     * 设置默认值
     *
     * @param schema
     * @param params
     * @param shouldOmitEmptyParams
     */
    @SuppressWarnings("unchecked")
    private static void setDefaultValue(IscApiParam schema, Map<String, Object> params,
                                        boolean shouldOmitEmptyParams) {
        int j = schema.fieldCount();
        for (int i = 0; i < j; i++) {
            IscApiParam.Field f = schema.getField(i);
            Object value = params.get(f.getName());
            // A null or missing value gets the field default, which may itself be null, and is
            // written back into params.
            if (value == null) {
                value = f.getDefaultValue();
                params.put(f.getName(), value);
            }
            // Only fields with a nested schema are recursed into, covering maps and collections of
            // maps.
            if (f.getSchema() != null) {
                setDefaultValue(f, value, shouldOmitEmptyParams);
            }
            // Runs after defaults are applied. For example, an absent field whose default is null
            // is first put as null and then removed. A nested map stays, since it is neither null
            // nor "".
            if (shouldOmitEmptyParams && (value == null || "".equals(value))) {
                params.remove(f.getName());
            }
        }
    }

    /**
     * 处理子级
     */
    @SuppressWarnings("unchecked")
    private static void setDefaultValue(IscApiParam.Field f, Object value, boolean shouldOmitEmptyParams) {
        // Values of any other type are left unchanged.
        if (value instanceof Map) {
            setDefaultValue(f.getSchema(), (Map<String, Object>) value, shouldOmitEmptyParams);
        } else if (value instanceof Collection) {
            setDefaultValue(f, (Collection<?>) value, shouldOmitEmptyParams);
        }
    }

    /**
     * 处理子级
     * @param f
     * @param items
     * @param shouldOmitEmptyParams
     */
    @SuppressWarnings("unchecked")
    private static void setDefaultValue(IscApiParam.Field f, Collection<?> items, boolean shouldOmitEmptyParams) {
        for (Object item : items) {
            // Items that are not maps are skipped.
            if (item instanceof Map) {
                setDefaultValue(f.getSchema(), (Map<String, Object>) item, shouldOmitEmptyParams);
            }
        }
    }

    /**
     * 按输入参数定义的顺序将参数数组转换为参数映射
     *
     * @param schema
     * @param args
     * @return
     */
    private static Map<String, Object> prepareParams(IscApiMeta schema, Object[] args) {
        IscApiParam inputs = schema.getInputs();
        checkArgs(inputs, args);

        // LinkedHashMap keeps the declared field order. For example, fields [a,b] with args
        // [1,"x"] give {a=1, b="x"} in that order.
        Map<String, Object> params = new LinkedHashMap<String, Object>(args.length);
        for (int i = 0; i < args.length; i++) {
            // Index i is valid because checkArgs has confirmed that the counts match.
            String key = inputs.getField(i).getName();
            params.put(key, args[i]);
        }
        return params;
    }

    /**
     * 校验规则 1、参数
     *
     * @param inputs
     * @param args
     */
    private static void checkArgs(
            IscApiParam inputs,
            Object[] args) {
        if (inputs.fieldCount() != args.length) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "提供的参数个数与定义不符，要求%1$s个，实际提供%2$s个！",
                    "IscApicUtil_11", "isc-iscb-platform-core", new Object[0]), inputs.fieldCount(),
                    args.length));
        }
    }

    /**
     * 校验调用者是否有API授权
     *
     * @param api
     * @param caller
     */
    private static void checkCaller(IscApiMeta api, String caller) {
        // An API without auth_required accepts any caller, even an unregistered one.
        if (!api.isAuthRequired()) {
            return;
        }
        // An unregistered caller fails here, before the permission table is queried.
        IscApiCaller callerInfo = findCaller(api.getNumber(), api.getType(), caller);
        // A permission row must match the API type, the API id and the caller's id.
        QFilter filter = new QFilter("type", "=", api.getType()).and("api", "=", api.getId()).and("caller", "=", callerInfo.getId());

        if (!QueryServiceHelper.exists("isc_apic_permission", new QFilter[] {
                filter })) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "调用者（%1$s）没有API授权。被调用的API是：%2$s(%3$s)",
                    "IscApicUtil_12", "isc-iscb-platform-core", new Object[0]), caller, api.getNumber(),
                    api.getType()));
        }
    }

    /**
     * 寻找一个调用者，不存在则运行时异常
     *
     * @param apiNumber
     * @param apiType
     * @param caller
     * @return
     */
    private static IscApiCaller findCaller(String apiNumber, String apiType, String caller) {
        IscApiCaller callerInfo = IscApiCaller.get(caller);
        if (callerInfo == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "调用者标识（%1$s）未注册！被调用的API是：%2$s(%3$s)",
                    "IscApicUtil_13", "isc-iscb-platform-core", new Object[0]), caller, apiNumber,
                    apiType));
        }
        return callerInfo;
    }

    /**
     * 校验调用者是否有API授权
     *
     * @param object
     * @param type
     * @param caller
     */
    public static void checkCaller(DynamicObject object,String type,String caller) {
        // The same rule as the private checkCaller, but read from a raw configuration object:
        // auth_required via D.x, plus number and id.
        if (!D.x(object.get("auth_required"))) {
            return;
        }
        IscApiCaller callerInfo = findCaller(object.getString("number"), type, caller);
        QFilter filter = new QFilter("type", "=", type).and("api", "=", object.get("id")).and("caller", "=", callerInfo.getId());

        if (!QueryServiceHelper.exists("isc_apic_permission", new QFilter[] {
                filter })) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "调用者（%1$s）没有API授权。被调用的API是：%2$s(%3$s)",
                    "IscApicUtil_12", "isc-iscb-platform-core", new Object[0]), caller, object.get("number"),
                    type));
        }
    }

    /**
     * 调用日志开始
     *
     * @param api
     * @param caller
     * @param params
     * @return
     */
    private static DynamicObject invokeBegin(IscApiMeta api, String caller, Object params) {
        // Returns null when logging is off. invokeEnd then skips the log update but still updates
        // the counters and stats.
        if (!api.isRecordLog()) {
            return null;
        }
        String apiType = api.getType();
        //打印报文作为调用日志
        return loggerBegin(apiType, api.getDynamicObject(), caller, params);
    }

    /**
     * 调用日志开始，未开启日志记录时返回null
     *
     * @param apiObj
     * @param apiType
     * @param caller
     * @param params
     * @return
     */
    public static DynamicObject invokeBegin(DynamicObject apiObj,String apiType,String caller,Object params) {
        if (!apiObj.getBoolean("record_log")) {
            return null;
        }
        //打印报文作为调用日志

        return loggerBegin(apiType, apiObj, caller, params);
    }


    /**
     * 创建并保存调用开始日志
     *
     * @param apiType
     * @param apiObj
     * @param caller
     * @param params
     * @return
     */
    private static DynamicObject loggerBegin(String apiType, DynamicObject apiObj, String caller, Object params) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
        // The id is set here so TraceStack can use it as the trace key right away.
        log.set("id", IDService.get().genLongId());
        log.set("type", apiType);
        log.set("api", apiObj.getLong("id"));
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        // "R" is the starting state; updateLog is given the log object later, in invokeEnd.
        log.set("state", "R");
        String s = Json.toString(params);
        // The params JSON is passed through MQUtil with the API's in_digest setting. params_tag
        // keeps the raw JSON, cut to the configured size.
        log.set("params", MQUtil.parseMsgDigest(s, D.s(apiObj.get("in_digest")), params));
        log.set("params_tag", StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));
        // Server and caller are trimmed to 100 and 50 characters before saving.
        log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
        log.set("caller", StringUtil.trim(caller, 50));
        // The row is saved before the API runs, so a start record exists even if the call fails.
        IscLogFactory.getLogService().saveLog(log);
        return log;
    }

    /**
     * 调用结束日志
     *
     * @param log
     * @param result
     * @param apiObj
     */
    public static void invokeEnd(DynamicObject log, Object result, DynamicObject apiObj) {
        // The runtime counters change on every call, with or without a log.
        refreshCounter(result);
        if (log != null) {
            IscLogFactory.getLogService().updateLog(log, result, apiObj);
        }
        refreshInvokeStat(apiObj, result);
    }

    /**
     * 刷新统计
     *
     * @param apiObj
     * @param result
     */
    private static void refreshInvokeStat(DynamicObject apiObj, Object result) {
        // Failure means only that the result is a Throwable; any other value counts as success.
        boolean failed = result instanceof Throwable;
        ApiInvokeStat.createOrUpdateInvokeStat(apiObj, failed);
    }

    /**
     * 统计调用总数与失败数
     *
     * @param result
     */
    private static void refreshCounter(Object result) {
        IscRuntimeInfo info = IscRuntimeInfo.get();
        if (result instanceof Throwable) {
            info.incApiFailedCount();
        }
        // The total rises on every call. A failed call therefore adds one to both the failed count
        // and the total.
        info.incApiTotalCount();
    }

    /**
     * 获取输出参数
     *
     * @param cfg
     * @return
     */
    public static IscApiParam getOutputSchema(DynamicObject cfg) {
        DynamicObjectCollection c = cfg.getDynamicObjectCollection("outputs");
        List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(c.size());
        for (DynamicObject p : c) {
            String name = p.getString("output_field");
            String dataType = p.getString("output_data_type");
            String title = p.getString("output_description");
            boolean is_array = p.getBoolean("output_is_array");
            // Output fields are never required and have no default value.
            fields.add(new IscApiParam.Field(name, dataType, title,is_array, false, null));
        }

        return new IscApiParam(fields);
    }

    /**
     * 获取输入参数
     *
     * @param cfg
     * @return
     */
    public static IscApiParam getInputSchema(DynamicObject cfg) {
        DynamicObjectCollection c = cfg.getDynamicObjectCollection("inputs");
        List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(c.size());
        for (DynamicObject p : c) {
            String name = p.getString("input_field");
            String dataType = p.getString("input_data_type");
            boolean is_array = p.getBoolean("input_is_array");
            String title = p.getString("input_description");
            boolean required = p.getBoolean("required");
            String defaultValue = p.getString("default_value");
            // The default is kept as the configured string; setDefaultValue puts it into params as
            // is.
            fields.add(new IscApiParam.Field(name, dataType, title,is_array, required, defaultValue));
        }

        return new IscApiParam(fields);
    }

    /**
     * 获取资源
     *
     * @param cfg
     * @return
     */
    static Map<String, Object> getResource(DynamicObject cfg) {
        DynamicObjectCollection items = cfg.getDynamicObjectCollection("resources");
        // Keyed by alias in configuration order, with 10 extra slots of initial capacity.
        Map<String, Object> resources = new LinkedHashMap<String, Object>(items.size() + 10);
        for (DynamicObject item : items) {
            DynamicObject ref = item.getDynamicObject("res_ref");
            // The category text is upper-cased to match the enum constant names; valueOf throws if
            // nothing matches.
            String s = item.getString("res_category").toUpperCase();

            ResourceCategory category = ResourceCategory.valueOf(s);
            Resource res = create(ref, category);
            String alias = D.s(item.getString("res_alias"));
            // A repeated alias replaces the earlier resource but keeps the first one's position in
            // the map.
            resources.put(alias, res);
        }
        return resources;
    }

    /**
     * 枚举引用
     *
     * @param ref
     * @param category
     * @return
     */
    private static Resource create(DynamicObject ref, ResourceCategory category) {
        long id = ref.getLong("id");
        String name = ref.getString("number");
        String title = ref.getString("name");
        // The reference's number becomes the resource name and its name becomes the title.
        return category.create(id, name, title);
    }

}
