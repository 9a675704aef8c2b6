/*
 * Caches one object per class and record id, built on first request by the factory registered for
 * that class from the record loaded by id. A class must be registered before get or getByNumber,
 * as ScriptApiMeta and DataSource do in their static blocks, or the lookup throws. clearCache
 * drops every built object so later calls rebuild them from the current records.
 */
package kd.isc.iscb.platform.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按配置单据缓存的对象（如 Web API）：首次使用时由注册的工厂创建
 */
public class CacheableObjectManager {
	private static final Map<Class<?>, CacheableObjectFactory<?>> factories = new ConcurrentHashMap<Class<?>, CacheableObjectFactory<?>>();
	private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public static <T> void registerFactory(CacheableObjectFactory<T> factory) {
		factories.put(factory.target(), factory);
	}

	public static <T> T get(Class<T> type, long id) {
		CacheableObjectFactory<T> factory = getFactory(type);
		// The key joins class name and id, so a DataSource with id 42 is cached under its class
		// name plus "#42" and types that share an id never collide.
		String key = type.getName() + "#" + id;
		Object o = cache.get(key);
		if (o == null) {
			o = factory.create(BusinessDataServiceHelper.loadSingle(id, factory.entityType()));
			cache.put(key, o);
		}
		return type.cast(o);
	}

	/**
	 * 按编码取对象，没有配置时返回 null
	 */
	public static <T> T getByNumber(Class<T> type, String number) {
		CacheableObjectFactory<T> factory = getFactory(type);
		// The number is resolved to an id on every call, then the id-keyed cache is reused.
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(factory.entityType(), "id",
				new QFilter[] { new QFilter("number", "=", number) });
		return cfg == null ? null : get(type, cfg.getLong("id"));
	}

	public static void clearCache() {
		cache.clear();
	}

	@SuppressWarnings("unchecked")
	private static <T> CacheableObjectFactory<T> getFactory(Class<T> type) {
		CacheableObjectFactory<T> factory = (CacheableObjectFactory<T>) factories.get(type);
		if (factory == null) {
			// Thrown for a class whose factory was never registered.
			throw new IllegalArgumentException("No factory of " + type.getName());
		}
		return factory;
	}
}
