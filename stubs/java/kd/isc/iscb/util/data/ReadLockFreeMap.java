// Replacement for ISC's utility module: a copy-on-write map whose reads take no lock.
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {
	private volatile Map<K, V> map = Collections.emptyMap();

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<K, V>(map);
		V old = copy.put(key, value);
		map = copy;
		return old;
	}

	/** Returns the value that the key maps to after the call: the given one when it was absent. */
	@Override
	public synchronized V putIfAbsent(K key, V value) {
		V current = map.get(key);
		if (current != null) {
			return current;
		}
		put(key, value);
		return value;
	}

	@Override
	public synchronized V remove(Object key) {
		Map<K, V> copy = new HashMap<K, V>(map);
		V old = copy.remove(key);
		map = copy;
		return old;
	}

	@Override
	public synchronized void clear() {
		map = Collections.emptyMap();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}
}
