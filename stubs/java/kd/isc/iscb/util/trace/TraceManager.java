// Replacement for ISC's utility module: the trace switch of the current thread; tracing stays off until the
// outermost trace frame of the thread ends.
package kd.isc.iscb.util.trace;

public class TraceManager {
	private static final ThreadLocal<Boolean> disabled = new ThreadLocal<Boolean>();

	public static void disableTrace() {
		disabled.set(Boolean.TRUE);
	}

	public static void reset() {
		disabled.remove();
	}
}
