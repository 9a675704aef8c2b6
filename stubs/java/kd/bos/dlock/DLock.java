// Stand-in for the Cosmic platform's distributed lock: named locks within this process.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
	/**
	 * Locks live only in this map; the platform's lock is also seen by other processes.
	 */
	private static final ConcurrentHashMap<String, DLock> OWNERS = new ConcurrentHashMap<String, DLock>();
	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock() {
		return OWNERS.putIfAbsent(key, this) == null || OWNERS.get(key) == this;
	}

	public boolean tryLock(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!tryLock()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	public void unlock() {
		OWNERS.remove(key, this);
	}

	@Override
	public void close() {
		unlock();
	}
}
