/*
 * Routes Web API calls through one path. The convenience overloads fill in empty head and query
 * maps or a null data source, and resolve an API number through WebApi.getByNumber. The core
 * execute or executeWithConnection then writes an optional start log, checks that the API is
 * enabled, invokes it and records the outcome. invokeEnd runs on both success and failure, so
 * counters, the log row and invocation statistics are updated whether the call returned or threw,
 * and a thrown error is rethrown after recording. The log row is created before the enable check,
 * so a blocked disabled API still gets a log entry when logging is on.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.UserPermissionUtil;
import kd.isc.iscb.platform.core.apic.IscApiSetting;
import kd.isc.iscb.platform.core.apic.IscLogFactory;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class WebApiDispatcher {

    private static final String ISC_APIC_WEBAPI = "isc_apic_webapi";

    /**
     * Treats the whole map as the request body, with empty head and query maps and no data source
     * override.
     */
    public static Object execute(String apiNumber, Map<String, Object> data) {
        return execute(apiNumber, data, new HashMap<>(), new HashMap<>(), null);
    }

    public static Object execute(String apiNumber, Map<String, Object> data, String realDataSourceNumber) {
        return execute(apiNumber, data, new HashMap<>(), new HashMap<>(), realDataSourceNumber);
    }

    /**
     * The permission check runs first, and a failed result is returned as it is. Otherwise body,
     * head and queryParam are pulled out of data and the raw result is wrapped in a successful
     * ApiResult. An exception from the call propagates rather than becoming a failed ApiResult.
     */
    public static ApiResult execute(String apiNumber, String caller, Map<String, Object> data) {
        ApiResult permResult = UserPermissionUtil.checkAPIPermByParam(ISC_APIC_WEBAPI, "4TAR7QONT/3J");
        if (!permResult.getSuccess()) {
            return permResult;
        }
        Map<String, Object> body = (Map<String, Object>) data.get("body");
        Map<String, Object> head = (Map<String, Object>) data.get("head");
        Map<String, Object> queryParam = (Map<String, Object>) data.get("queryParam");
        Object result = execute(apiNumber, body, head, queryParam);
        return ApiResult.success(result);
    }

    public static Object execute(String apiNumber, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        WebApi cachedApi = WebApi.getByNumber(apiNumber);
        return execute(cachedApi, body,  head, queryParam, null);
    }


    public static Object execute(String apiNumber, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
        WebApi cachedApi = WebApi.getByNumber(apiNumber);
        return execute(cachedApi, body, head, queryParam, realDataSourceNumber);
    }

    /**
     * Delegates to the four-map overload, which in turn passes a null data source.
     */
    public static Object execute(WebApi webApi, Map<String, Object> data) {
        return execute(webApi, data, new HashMap<>(), new HashMap<>());
    }


    /**
     * log stays null when record_log is off; invokeEnd then skips the log update but still counts
     * the call. Catching Throwable lets errors as well as exceptions be recorded as failures
     * before they are rethrown unchanged.
     */
    public static Object execute(WebApi webApi, Map<String, Object> body,  Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
        DynamicObject cfg = webApi.getCfg();
        DynamicObject log = loggerBegin(cfg, body, realDataSourceNumber);
        Object invoke;
        try {
            checkApiEnable(cfg);
            invoke = webApi.invoke(body, head, queryParam, realDataSourceNumber);
        } catch (Throwable e) {
            invokeEnd(log, e, cfg);
            throw e;
        }
        invokeEnd(log, invoke, cfg);
        return invoke;
    }

    /**
     * Same sequence as execute, but the call goes through the supplied connection, and the number
     * in the connection's config is logged as the real data source.
     */
    public static Object executeWithConnection(WebApi webApi, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, ConnectionWrapper connectionWrapper) {
        DynamicObject cfg = webApi.getCfg();
        DynamicObject link = connectionWrapper.getConfig();
        DynamicObject log = loggerBegin(cfg, body, link.getString("number"));
        Object invoke;
        try {
            checkApiEnable(cfg);
            invoke = webApi.invokeWithConnection(body, head, queryParam, connectionWrapper);
        } catch (Throwable e) {
            invokeEnd(log, e, cfg);
            throw e;
        }
        invokeEnd(log, invoke, cfg);
        return invoke;
    }


    public static Object execute(WebApi webApi, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        return execute(webApi, body, head, queryParam, null);
    }

    /**
     * Throws only when the API's enable flag is off and application-level enable control is on as
     * well; with control off, a disabled API still runs. The message names the API by name and
     * number.
     */
    private static void checkApiEnable(DynamicObject cfg) {
        if (!D.x(cfg.get("enable")) && AppParameterServiceHelper.isEnableControl()) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("请先启用WebAPI：%1$s（%2$s）",
                            "WebApiDispatcher_1", "isc-iscb-platform-core"),
                            cfg.get("name"), cfg.get("number")));
        }
    }

    private static boolean needRecordLog(DynamicObject cfg) {
        return D.x(cfg.get("record_log"));
    }

    /**
     * Returns null when logging is off, so no log entity is created. Otherwise it saves a row in
     * state R with the start time, the user name and the server id cut to 100 characters. The
     * body's JSON is stored twice: params holds a digest built with the in_digest setting, and
     * params_tag holds the JSON cut to the configured size. The saved object is returned so that
     * invokeEnd updates the same row.
     */
    private static DynamicObject loggerBegin(DynamicObject cfg, Map<String, Object> body, String realDataSourceNumber) {
        if (!needRecordLog(cfg)) {
            return null;
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
        log.set("id", IDService.get().genLongId());
        log.set("type", ISC_APIC_WEBAPI);
        log.set("api", cfg.getPkValue());
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        log.set("state", "R");
        String s = Json.toString(body);
        log.set("params", MQUtil.parseMsgDigest(s, D.s(cfg.get("in_digest")), body));
        log.set("params_tag", StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));
        log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
        log.set("caller", RequestContext.get().getUserName());
        log.set("real_data_source", realDataSourceNumber);
        IscLogFactory.getLogService().saveLog(log);
        return log;
    }

    /**
     * Order: global counters first, then the log row if there is one, then the per-API statistics.
     * result is either the returned value or the caught Throwable, and each step tells failure
     * from success by that type.
     */
    private static void invokeEnd(DynamicObject log, Object result, DynamicObject apiObj) {
        refreshCounter(result);
        if (log != null) {
            IscLogFactory.getLogService().updateLog(log, result, apiObj);
        }

        refreshInvokeStat(apiObj, result);
    }

    private static void refreshInvokeStat(DynamicObject apiObj, Object result) {
        boolean failed = result instanceof Throwable;
        ApiInvokeStat.createOrUpdateInvokeStat(apiObj, failed);
    }

    /**
     * The total always increments, and the failed count only for a Throwable, so a call that
     * throws raises both counts by one.
     */
    private static void refreshCounter(Object result) {
        IscRuntimeInfo info = IscRuntimeInfo.get();
        if (result instanceof Throwable) {
            info.incApiFailedCount();
        }
        info.incApiTotalCount();
    }
}
