// Replacement for ISC's utility module: named locks that scripts synchronise on; INSTANCE holds the factory in use
// (set by the module when it starts).
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.script.misc.Const;

public abstract class LockFactory {
	public static final Const<LockFactory> INSTANCE = new Const<LockFactory>(null);

	public abstract Lock getLock(String key);

	public interface Lock extends AutoCloseable {
		boolean tryLock(int timeout);

		void unLock();

		@Override
		void close();
	}
}
