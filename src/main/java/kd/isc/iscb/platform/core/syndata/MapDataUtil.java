/*
 * Looks up the target value for a source value in a value-conversion rule that is loaded through
 * the cache.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 值转换规则（isc_value_conver_rule）的映射结果：源值 -&gt; 目标值
 */
public class MapDataUtil {

	/** 源值映射的目标值，没有映射时为 null */
	public static Object findMappingValue(long ruleId, String value) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleId, "isc_value_conver_rule");
		// Rows are scanned in stored order, and the first row whose src_value equals value wins.
		for (DynamicObject row : rule.getDynamicObjectCollection("mapping_results")) {
			if (row.getString("src_value").equals(value)) {
				return row.get("tar_value");
			}
		}
		return null;
	}
}
