/*
 * Dispatcher for isc_apic_script APIs. It names the entity, loads the runtime definition through
 * ScriptApiMeta.getByNumber, and checks the configuration record's existence and its enable and
 * publish flags.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.util.dt.D;

/**
 * 集成 API（isc_apic_script）的转发器：开放平台按 URL 末段的 API 编码调用
 */
public class ScriptApiDispatcher extends AbstractApiDispatcher {
	public static final ScriptApiDispatcher INSTANCE = new ScriptApiDispatcher();

	@Override
	protected String getEntityNumber() {
		return "isc_apic_script";
	}

	@Override
	protected IscApiMeta getIscApiSchema(String apiNumber) {
		return ScriptApiMeta.getByNumber(apiNumber);
	}

	/**
	 * API 须存在、已启用且已发布
	 */
	@Override
	protected ApiResult validateData(String apiNumber, DynamicObject metaApi) {
		// The checks run in order. A missing record gives 404 before any flag is read. A disabled
		// API gives 403 for "not enabled" even when it is also unpublished.
		if (metaApi == null) {
			return ApiResult.fail(String.format(ResManager.loadKDString("编码为%s的API不存在。", "ScriptApiDispatcher_0",
					"isc-iscb-platform-core"), apiNumber), "404");
		}
		if (!D.x(metaApi.get("enable"))) {
			return ApiResult.fail(String.format(ResManager.loadKDString("编码为%s的API未启用。", "ScriptApiDispatcher_1",
					"isc-iscb-platform-core"), apiNumber), "403");
		}
		if (D.x(metaApi.get("not_publish"))) {
			return ApiResult.fail(String.format(ResManager.loadKDString("编码为%s的API未发布。", "ScriptApiDispatcher_2",
					"isc-iscb-platform-core"), apiNumber), "403");
		}
		// The success result carries no data; it only signals that the record passed all three
		// checks.
		return ApiResult.success(null);
	}
}
