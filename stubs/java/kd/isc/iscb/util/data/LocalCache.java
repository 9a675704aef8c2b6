// Replacement for ISC's utility module: a bounded in-process cache that drops its eldest entries.
package kd.isc.iscb.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCache<K, V> {
	private final Map<K, V> map;

	public LocalCache(final int capacity) {
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized void clear() {
		map.clear();
	}
}
