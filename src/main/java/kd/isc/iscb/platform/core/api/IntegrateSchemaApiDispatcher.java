/*
 * Entry point for isc_apic_by_dc_schema APIs. Every call returns
 * IntegrateApiSupport.handleUnprovided, whatever the number, caller or data.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * 集成方案API（isc_apic_by_dc_schema）：其执行由其它模块提供
 */
public class IntegrateSchemaApiDispatcher {
	public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
		return IntegrateApiSupport.handleUnprovided("isc_apic_by_dc_schema");
	}
}
