/*
 * Contract for value conversion rules: the configuration record, source and target connections,
 * the conversion itself and the two cache flags.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 值转换规则：把源系统的值转为目标系统的值
 */
public interface ValueConversionRule {
	DynamicObject getRuleConfig();

	ConnectionWrapper getSourceConnection();

	ConnectionWrapper getTargetConnection();

	/** 转换结果，不能转换时为 null */
	Object cast(String src);

	boolean useDbCache();

	boolean useRedisCache();

	/** 规则编码 */
	default String name() {
		// The name is the configuration's number field.
		return getRuleConfig().getString("number");
	}
}
