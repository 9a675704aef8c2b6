// Replacement for ISC's utility module: named locks that scripts synchronise on; INSTANCE holds the factory in use
// (by default locks of this process).
package kd.isc.iscb.util.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.isc.iscb.util.script.misc.Const;

public abstract class LockFactory {
	public static final Const<LockFactory> INSTANCE = new Const<LockFactory>(new LockFactory() {
		private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

		@Override
		public Lock getLock(String key) {
			final ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
			return new Lock() {
				@Override
				public boolean tryLock(int timeout) {
					try {
						return lock.tryLock(timeout, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}

				@Override
				public void unLock() {
					lock.unlock();
				}

				@Override
				public void close() {
					while (lock.isHeldByCurrentThread()) {
						lock.unlock();
					}
				}
			};
		}
	});

	public abstract Lock getLock(String key);

	public interface Lock extends AutoCloseable {
		boolean tryLock(int timeout);

		void unLock();

		@Override
		void close();
	}
}
