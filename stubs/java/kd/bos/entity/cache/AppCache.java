// Stand-in for the Cosmic platform's application cache: one map per application in this process.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
	/**
	 * Values stay in this process; the platform's cache keeps them in Redis.
	 */
	private static final Map<String, IAppCache> caches = new ConcurrentHashMap<String, IAppCache>();

	public static IAppCache get(String appId) {
		return caches.computeIfAbsent(appId, k -> new IAppCache() {
			private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

			@Override
			public <T> T get(String key, Class<T> type) {
				Object value = values.get(key);
				return value == null ? null : type.cast(type == String.class ? value.toString() : value);
			}

			@Override
			public void put(String key, Object value) {
				values.put(key, value);
			}

			@Override
			public void remove(String key) {
				values.remove(key);
			}
		});
	}
}
