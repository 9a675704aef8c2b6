package kd.isc.iscb.platform.core.api;

import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 按编码调用一种集成 API：权限、存在、未发布及调用者的校验，调用日志与统计
 */
class IntegrateApiSupport {
	/**
	 * The permission check runs before the lookup, so a caller without execute permission gets the
	 * permission result whether or not the number exists.
	 */
	static ApiResult handle(String entity, String apiNumber, String caller, Function<DynamicObject, Object> invoker) {
		ApiResult permResult = UserPermissionUtil.checkAPIPermByParam(entity, UserPermissionUtil.API_EXECUTE_PERMITEM);
		if (!permResult.getSuccess()) {
			return permResult;
		}
		// The first load fetches only the id by number. The second load fetches the whole API by
		// primary key.
		DynamicObject api = BusinessDataServiceHelper.loadSingle(entity, "id",
				new QFilter[] { new QFilter("number", "=", apiNumber) });
		if (api != null) {
			api = BusinessDataServiceHelper.loadSingle(api.getPkValue(), entity);
		}
		// A missing API and an API flagged not_publish give the same 404 answer.
		if (api == null || D.x(api.get("not_publish"))) {
			return ApiResult.fail(String.format(ResManager.loadKDString("编码为%s的API不存在或未发布。", "IntegrateApiSupport_0",
					"isc-iscb-platform-core"), apiNumber), "404");
		}
		// The log is opened before the trace and caller checks, so a rejected caller also ends up
		// in the log.
		DynamicObject log = IscApicUtil.invokeBegin(api, entity, caller, apiNumber);
		Object result;
		try {
			TraceUtil.checkDisableTrace(api);
			IscApicUtil.checkCaller(api, entity, caller);
			result = invoker.apply(api);
		} catch (Exception e) {
			IscApicUtil.invokeEnd(log, e, api);
			return IscApiResult.ex(e);
		}
		IscApicUtil.invokeEnd(log, result, api);
		return ApiResult.success(result);
	}

	/** 调用参数按 API 的输入参数（inputs）排列 */
	static Object[] args(DynamicObject api, Map<String, Object> data) {
		// Gives one value per input, in input order. An input_field that is absent from data gives
		// null.
		return api.getDynamicObjectCollection("inputs").stream().map(p -> data.get(p.getString("input_field"))).toArray();
	}

	/** 执行逻辑由其它模块提供的 API 类型：有 API 调用权限时答复不由本模块提供 */
	static ApiResult handleUnprovided(String entity) {
		ApiResult permResult = UserPermissionUtil.checkAPIPermByParam(entity, UserPermissionUtil.API_EXECUTE_PERMITEM);
		return permResult.getSuccess() ? unprovided(entity) : permResult;
	}

	/** 执行逻辑由其它模块提供的 API 类型 */
	static ApiResult unprovided(String entity) {
		return ApiResult.fail(String.format(ResManager.loadKDString("API类型（%s）不由本模块提供。", "IntegrateApiSupport_1",
				"isc-iscb-platform-core"), entity), "501");
	}
}
