/*
 * Keeps a per-thread stack of trace frames around each traced task. The thread's trace state is
 * reset only when the outermost frame ends.
 */
package kd.isc.iscb.platform.core.trace;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

/** 当前线程的调用链：任务在一个跟踪帧内执行 */
public class TraceStack {
	private static final ThreadLocal<Deque<String>> frames = ThreadLocal.withInitial(ArrayDeque::new);

	public static Object run(TraceType type, String title, long id, TraceTask task) {
		Deque<String> stack = frames.get();
		// Frame text is type:title#id, e.g. EXE_PROC with title p and id 7 gives EXE_PROC:p#7.
		stack.push(type + ":" + title + "#" + id);
		try {
			return task.invoke();
		} finally {
			stack.pop();
			// Only when the outermost frame ends is TraceManager reset, so nested runs share one
			// trace.
			if (stack.isEmpty()) {
				TraceManager.reset();
			}
		}
	}

	/** 单据（调用日志、流程实例）的跟踪帧 */
	public static Object run(TraceType type, DynamicObject record, TraceTask task) {
		return run(type, record.getDataEntityType().getName(), record.getLong("id"), task);
	}
}
