// Stand-in for the Cosmic platform's application cache (Redis there): values by key.
package kd.bos.entity.cache;

public interface IAppCache {
	<T> T get(String key, Class<T> type);

	void put(String key, Object value);

	void remove(String key);
}
