/*
 * Turns off tracing for the current thread when the API record's disable_trace flag is set.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceManager;

public class TraceUtil {
	/** API 设置了不输出调用链时，关闭当前线程的跟踪 */
	public static void checkDisableTrace(DynamicObject api) {
		if (D.x(api.get("disable_trace"))) {
			TraceManager.disableTrace();
		}
	}
}
