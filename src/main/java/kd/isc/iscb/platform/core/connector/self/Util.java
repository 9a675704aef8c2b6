/*
 * Holds a per-thread flag that says whether the current thread is doing connector reads or writes.
 */
package kd.isc.iscb.platform.core.connector.self;

/**
 * 当前线程是否在执行集成连接器的读写，由操作参数 connector 告知业务插件
 */
public class Util {
	private static final ThreadLocal<Boolean> connectorThread = new ThreadLocal<Boolean>();

	public static boolean isConnectorThread() {
		// A flag that was never set reads as false.
		return Boolean.TRUE.equals(connectorThread.get());
	}

	public static void setConnectorThread(boolean value) {
		if (value) {
			connectorThread.set(Boolean.TRUE);
		} else {
			// Clearing removes the entry instead of storing false, so a reused thread keeps no
			// value.
			connectorThread.remove();
		}
	}
}
