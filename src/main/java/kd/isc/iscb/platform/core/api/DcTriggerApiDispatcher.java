/*
 * Runs data copy trigger APIs, either from a web request or through ApiClassify. handle checks
 * permission, loads the API by number, requires it to be enabled, opens a call log via
 * invokeBegin, and runs invokeApi inside a trace whose kind depends on whether a log exists.
 * invokeApi checks the caller and the input, then either starts the trigger or pushes data to it,
 * synchronously or asynchronously. invokeEnd receives either the result or the exception, so the
 * log is ended on both outcomes. A static block registers this class as an open API service when
 * it loads, skipping registration if the record already exists.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class DcTriggerApiDispatcher implements IBillWebApiPlugin {
	private static final Log LOG = LogFactory.getLog(DcTriggerApiDispatcher.class);

	private static final String API_NUMBER = "apiNumber";

	private static final String EXECUTION_TYPE = "execution_type";
	/**
	 * 调用方参数名称
	 */
	private static final String CALLER = "caller";

	public static final String DC_TRIGGER_API_DISPATCHER = "/app/iscb/DcTriggerApiDispatcher";
	static {
		try {
			registerApiService();
		} catch (Exception e) {
			LOG.warn("init integrate object api dispatcher failed.", e);
		}
	}

	public ApiResult doCustomService(WebApiContext ctx) {
		Map<String, Object> data = ctx.getData();
		Map<String, Object> query = ctx.getQueryString();
		// A missing body or query becomes an empty map so the lookups below do not hit null;
		// apiNumber comes from the query string, not from the URL.
		if (data == null)
			data = new HashMap<String, Object>(1);
		if (query == null) {
			query = new HashMap<String, Object>(1);
		}
		String caller = D.s(query.get(CALLER));
		String apiNumber = D.s(query.get(API_NUMBER));

		return handle(apiNumber, caller, data);
	}

	public static ApiResult handle(String apiNumber, String caller, Map<String, Object> param) {
		ApiResult permResult = UserPermissionUtil.checkAPIPermByParam("isc_apic_by_dc_trigger",
				"4TAR7QONT/3J");
		if (!permResult.getSuccess()) {
			return permResult;
		}

		// A null number fails here, before any lookup.
		Assert.notNull(apiNumber,
				String.format(
						ResManager.loadKDString("%s不能为空", "DcTriggerApiDispatcher_5", "isc-iscb-platform-core"),
						"apiNumber"));
		// Only id and auth_required are loaded to confirm the API exists; the full record is
		// loaded by id on the next step.
		final DynamicObject apiId = BusinessDataServiceHelper.loadSingle("isc_apic_by_dc_trigger", "id, auth_required",
				new QFilter[] { new QFilter("number", "=", apiNumber) });
		Assert.notNull(apiId,
				String.format(ResManager.loadKDString("%s 启动方案API不存在", "DcTriggerApiDispatcher_6",
						"isc-iscb-platform-core"), apiNumber));
		final DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId.get("id"), "isc_apic_by_dc_trigger");
		// enable must equal the string "1"; any other value, including null, rejects the call.
		Assert.isTrue("1".equals(api.get("enable")),
				String.format(
						ResManager.loadKDString("%s 启动方案API已禁用，禁止访问", "DcTriggerApiDispatcher_7",
								"isc-iscb-platform-core"),
						apiNumber));

		// The log stays null if invokeBegin throws, and the catch then calls invokeEnd with a null
		// log.
		DynamicObject log = null;
		try {
			log = IscApicUtil.invokeBegin(api, "isc_apic_by_dc_trigger", caller, param);
			Object returnData;
			// Without a log record, the trace is keyed by entity/number and id; with one, the log
			// itself is the trace context.
			if (log == null) {
				returnData = TraceStack.run(TraceType.EXE_APIF,
						"isc_apic_by_dc_trigger/" + apiNumber, api.getLong("id"), new TraceTask() {
							@Override
							public Object invoke() {
								return invokeApi(caller, param, apiId, api);
							}
						});
			} else {
				returnData = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
					@Override
					public Object invoke() {
                        return invokeApi(caller, param, apiId, api);
					}
				});
			}

			IscApicUtil.invokeEnd(log, returnData, api);
			return ApiResult.success(returnData);
		} catch (Exception e) {
			IscApicUtil.invokeEnd(log, e, api);
			return IscApiResult.ex(e);
		}
	}

    private static Object invokeApi(String caller, Map<String, Object> param, DynamicObject apiId, DynamicObject api) {
        // These checks run inside the trace, so their failures are recorded there and end in the
        // catch of handle.
        TraceUtil.checkDisableTrace(api);
        IscApicUtil.checkCaller(apiId, "isc_apic_by_dc_trigger", caller);
        CheckApiParamUtil.checkTriggerInput(api, param);

        String type = api.getString(EXECUTION_TYPE);
        boolean syn = api.getBoolean("syn");
        Object returnData;
        // With type EXECUTE, syn true runs the trigger by its number and returns that result,
        // while syn false starts a copy by trigger id.
        if ("EXECUTE".equals(type)) {
            returnData = syn ? DataCopyOpenApi.syncExecute(api.getString("trigger.number"), param)
                    : DataCopyOpenApi.doCopyByTriggerId(api.get("trigger_id"), param, null, null);
        } else if ("PUSH".equals(type)) {
            // PUSH passes only the "data" entry of param, as a list, to the trigger; other keys
            // are ignored.
            List dataList = CollectionUtils.toList(param.get("data"));
            returnData = syn ? DataCopyOpenApi.syncExecuteByPushData(api.getString("trigger.number"), dataList)
                    : DataCopyOpenApi.start(api.getLong("trigger_id"), dataList);
        } else {
            // Any other execution type, including null, is rejected.
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("%s 不支持的执行方式", "DcTriggerApiDispatcher_8", "isc-iscb-platform-core"), type));
        }

        return returnData;
    }

	public static void registerApiService() {

		QFilter filter = new QFilter("number", "=", "DcTriggerApiDispatcher");
		// 若已经创建，返回
		DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[] { filter });
		// An existing service with this number means registration already happened, so nothing is
		// saved again.
		if (svc != null)
			return;

		// 新增数据
		svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
		svc.set("number", "DcTriggerApiDispatcher");
		svc.set("name",
				ResManager.loadKDString("启动方案API转发", "DcTriggerApiDispatcher_4", "isc-iscb-platform-core"));
		svc.set("appid", "TV3/VDJ86RC");
		svc.set("apiservicetype", 2);
		svc.set("enable", 1);
		svc.set("status", "C");
		svc.set("urlformat", DC_TRIGGER_API_DISPATCHER);
		svc.set("reqtype", 0); // 参数方式
		svc.set("httpmethod", 1); // post
		svc.set("contenttype", 0); // 内容格式，json
		svc.set("creator", 1);
		svc.set("createtime", new Timestamp(System.currentTimeMillis()));

		// Plugin list that points the service at this class, so requests to the URL reach
		// doCustomService.
		String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.DcTriggerApiDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
		svc.set("plugin", plugin);

		// The record is stored through the "save" operation, not a direct write.
		ExecutionData.execute(svc, "save");
	}

	@Override
	public String getVersion() {
		return "1.1";
	}

}
