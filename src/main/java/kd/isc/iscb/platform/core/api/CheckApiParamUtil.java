/*
 * Checks a call's parameter map against the input fields defined on an API record. It throws
 * IllegalArgumentException at the first field that fails.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * 按 API 定义的输入参数校验调用参数
 */
public class CheckApiParamUtil {
	/**
	 * 必填参数不能为空，参数值须能转换为定义的类型（数组参数逐项转换）
	 */
	public static void checkTriggerInput(DynamicObject api, Map<String, Object> param) {
		IscApiParam inputs = IscApicUtil.getInputSchema(api);
		for (IscApiParam.Field field : inputs.getFields()) {
			Object value = param.get(field.getName());
			// A key missing from the map, a null value and an empty string all count as absent. An
			// absent required field fails; an absent optional field is skipped without a type
			// check.
			if (value == null || "".equals(value)) {
				if (field.isRequired()) {
					throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数（%s）必填，不能为空。",
							"CheckApiParamUtil_0", "isc-iscb-platform-core"), field.getName()));
				}
				continue;
			}
			try {
				// An array field is narrowed with the list type of its element type, so each item
				// must convert. The narrowed value is thrown away; only a thrown exception
				// matters.
				if (field.isArray()) {
					DataTypes.listType(DataTypes.get(field.getDataType())).narrow(value);
				} else {
					DataTypes.get(field.getDataType()).narrow(value);
				}
			} catch (RuntimeException e) {
				// Any runtime failure from narrowing becomes one message that names the field, the
				// value and the declared type, and keeps the original exception as the cause.
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数（%1$s）的值（%2$s）不是%3$s类型。",
						"CheckApiParamUtil_1", "isc-iscb-platform-core"), field.getName(), value, field.getDataType()), e);
			}
		}
	}
}
