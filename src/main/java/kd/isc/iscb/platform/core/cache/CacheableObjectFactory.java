/*
 * Lets CacheableObjectManager build an object of type target from a record of entityType.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 由单据配置创建的可缓存对象的工厂
 */
public interface CacheableObjectFactory<T> {

	/** 配置单据的实体 */
	String entityType();

	T create(DynamicObject cfg);

	Class<T> target();
}
