/*
 * Runs isc_apic_mservice APIs through IntegrateApiSupport.handle. The callback reads the cloud id,
 * app id, service name and method from the API record, then invokes that business service with the
 * arguments IntegrateApiSupport.args builds from the data.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 微服务 API（isc_apic_mservice）：按输入参数的顺序调用苍穹的微服务（cloudid、appid、service_name、method）
 */
public class MicroServiceApiDispatcher {
	public static ApiResult execute(String apiNumber, String caller, Map<String, Object> data) {
		return IntegrateApiSupport.handle("isc_apic_mservice", apiNumber, caller,
				api -> DispatchServiceHelper.invokeBizService(api.getString("cloudid"), api.getString("appid"),
						api.getString("service_name"), api.getString("method"), IntegrateApiSupport.args(api, data)));
	}
}
