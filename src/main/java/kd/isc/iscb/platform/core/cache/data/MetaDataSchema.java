/*
 * Loads an integration object record (isc_metadata_schema) by id through the platform's cached
 * loader.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 集成对象（isc_metadata_schema）
 */
public class MetaDataSchema {
	public static DynamicObject get(long id) {
		return BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
	}
}
