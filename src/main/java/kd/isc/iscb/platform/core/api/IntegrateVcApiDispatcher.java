/*
 * Handles isc_apic_by_vc calls through IntegrateApiSupport.handle. Its callback tests the value
 * conversion rule at the API record's vc_rule_id against the data's "value" entry, converted to a
 * string.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 值转换规则 API（isc_apic_by_vc）：以规则（vc_rule）转换输入的值（value）
 */
public class IntegrateVcApiDispatcher {
	public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
		return IntegrateApiSupport.handle("isc_apic_by_vc", apiNumber, caller,
				api -> ValueConversionRuleFactory.test(api.getLong("vc_rule_id"), D.s(data.get("value"))));
	}
}
