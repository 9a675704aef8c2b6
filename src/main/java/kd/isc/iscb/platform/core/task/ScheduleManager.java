/*
 * Delays tasks and then hands each one to the queue that fits its kind. A later submission with
 * the same id cancels the pending earlier one through the scheduled map. When a task fires it
 * removes its own entry and is dispatched: light tasks go to the light queue, daemon tasks run
 * directly on the timer thread, and the rest go to TaskManager.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

/** 延时执行任务：到期后守护任务在调度线程中执行，轻量任务进入轻量队列，其余进入后台任务队列 */
public class ScheduleManager {
	/**
	 * Two daemon threads named isc-schedule run the delays and the daemon tasks; being daemons,
	 * they do not keep the JVM alive.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2, r -> {
		Thread thread = new Thread(r, "isc-schedule");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Maps each task id to its pending future, so a later submission can cancel the earlier one.
	 */
	private static final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	public static void submit(Task task, int seconds) {
		submit(task, RequestContext.get(), seconds);
	}

	/** 同一标识的任务只保留最后一次提交 */
	public static void submit(final Task task, RequestContext ctx, int seconds) {
		// The context is copied at submission time, so the delayed run uses that snapshot.
		final RequestContext copy = ctx.copy();
		final String id = task.getId();
		// The array lets the lambda refer to its own future, which exists only after schedule
		// returns.
		ScheduledFuture<?>[] holder = new ScheduledFuture<?>[1];
		// Scheduling and the map update share one lock, so two submissions with the same id cannot
		// both stay registered.
		synchronized (scheduled) {
			holder[0] = TIMER.schedule(() -> {
				// The two-argument remove deletes the entry only while it still maps to this
				// future, so a newer submission's entry survives.
				scheduled.remove(id, holder[0]);
				dispatch(task, copy);
			}, Math.max(seconds, 0), TimeUnit.SECONDS);
			ScheduledFuture<?> old = scheduled.put(id, holder[0]);
			if (old != null) {
				// cancel(false) does not interrupt a run that has already started.
				old.cancel(false);
			}
		}
	}

	private static void dispatch(Task task, RequestContext ctx) {
		if (task instanceof LightTask) {
			LightTaskManager.submit(task, ctx);
		} else if (task instanceof DaemonTask) {
			TaskPool.runUnder(task, ctx);
		} else {
			TaskManager.submit(task, ctx);
		}
	}
}
