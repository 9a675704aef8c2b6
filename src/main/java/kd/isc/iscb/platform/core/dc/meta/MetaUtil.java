/*
 * Finds the single primary key field of an integration object, preferring platform entity metadata
 * and otherwise scanning the properties flagged is_primary_key.
 */
package kd.isc.iscb.platform.core.dc.meta;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * 集成对象（isc_metadata_schema）的元数据
 */
public class MetaUtil {

	/** 单字段主键；本系统的实体为其主键，没有或有多个主键字段时为 null */
	public static String getPrimaryKey(DynamicObject metaSchema) {
		String entity = metaSchema.getString("full_name");
		// When full_name names an entity known to EntityMetadataCache, that entity's key wins and
		// properties are not read.
		if (entity != null && EntityMetadataCache.exists(entity)) {
			return EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
		}
		String pk = null;
		for (DynamicObject property : metaSchema.getDynamicObjectCollection("properties")) {
			if (property.getBoolean("is_primary_key")) {
				// A second flagged property means a composite key, so the method stops with null;
				// with none flagged pk also stays null. Example: id flagged alone gives "id", id
				// and line flagged give null.
				if (pk != null) {
					return null;
				}
				pk = property.getString("prop_name");
			}
		}
		return pk;
	}
}
