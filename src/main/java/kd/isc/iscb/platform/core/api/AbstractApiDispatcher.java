/*
 * Base for web API plugins that serve one API per request URL. The last path segment gives the API
 * number, and the optional "caller" query value names the caller. doCustomService keeps the web
 * context for script APIs only while the call runs. handleRequest checks permission on the
 * subclass's entity, loads the API record and lets the subclass validate it. dispatchService then
 * invokes the subclass's schema inside a connection pool and wraps a single-output result in a
 * map.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;

/**
 * 类名 : AbstractApiDispatcher.java <br>
 * 描述 : API转发器基类 <br>
 */
public abstract class AbstractApiDispatcher implements IBillWebApiPlugin {

	/**
	 * 调用方参数名称
	 */
	private static final String CALLER = "caller";


	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		Map<String, Object> data = ctx.getData();
		Map<String, Object> query = ctx.getQueryString();
		String url = ctx.getRequestURL();
		// Everything after the last slash is taken, so ".../api/foo_bar" gives "foo_bar"; with no
		// slash, lastIndexOf gives -1 and the whole URL is used.
		String apiNumber = url.substring(url.lastIndexOf('/') + 1);
		String caller = null;
		if (!CollectionUtils.isEmpty(query))
			caller = D.s(query.get(CALLER));
		// The context is set before handling and removed in finally, so it never outlives this
		// request, even when handleRequest throws.
		ScriptApiMeta.setWebContext(ctx);
		try {
			return handleRequest(apiNumber, caller, data);
		} finally {
			ScriptApiMeta.removeWebContext();
		}

	}

	@Override
	public String getVersion() {
		return "1.1";
	}

	protected abstract String getEntityNumber();

	protected abstract IscApiMeta getIscApiSchema(String apiNumber);
	
	protected abstract ApiResult validateData(String apiNumber, DynamicObject metaApi);

	public ApiResult handleRequest(String apiNumber, String caller, Map<String, Object> data) {
		String entity = getEntityNumber();
		ApiResult apiResult = UserPermissionUtil.checkAPIPermByParam(entity, "4TAR7QONT/3J");
		if(! apiResult.getSuccess()){
			return apiResult;
		}
		
		// This may be null when no record has this number; validateData receives it as is and must
		// handle that case.
		DynamicObject metaApi = BusinessDataServiceHelper.loadSingle(entity, "id,number,enable,record_log,not_publish",
				new QFilter[] { new QFilter("number", "=", apiNumber), });

		// 校验数据，是否有效
		ApiResult re = validateData(apiNumber, metaApi);
		if (!re.getSuccess())
			return re;

		// Only dispatch errors become an error result; failures in the permission check or record
		// loading still propagate.
		try {
			return dispatchService(apiNumber, caller, data);
		} catch (Exception e) {
			return IscApiResult.ex(e);
		}
	}

	private ApiResult dispatchService(String number, String caller, Map<String, Object> data) {
		// The pool is disposed in finally, so each create is paired with one dispose even when
		// invoke fails.
		DataSourceResource.createConnectionPool();
		try {
			IscApiMeta schema = getIscApiSchema(number);

			Object result = IscApicUtil.invoke(schema, data, caller);
			result = resultToMap(schema, result);
			return ApiResult.success(result);
		} finally {
			DataSourceResource.disposeConnectionPool();
		}
	}

	/**
	 * A Map result, or a schema whose output count is not exactly one, passes through unchanged;
	 * otherwise a scalar 5 with one output field "total" becomes {"total": 5}.
	 */
	public static Object resultToMap(IscApiMeta schema, Object result) {
		if (result instanceof Map || schema.getOutputs().fieldCount() != 1)
			return result;

		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put(schema.getOutputs().getField(0).getName(), result);
		return map;
	}

}
