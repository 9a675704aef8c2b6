/*
 * Loads a start plan record (isc_data_copy_trigger) by id through the platform's cached
 * business-data loader.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 启动方案（isc_data_copy_trigger）
 */
public class DataCopyTrigger {
	public static DynamicObject get(long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "isc_data_copy_trigger");
	}
}
