/*
 * Queue for light tasks, backed by one TaskPool whose thread count comes from the system property
 * isc_light_task_threads, default 4.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.context.RequestContext;

/** 轻量任务的执行队列 */
public class LightTaskManager {
	private static final TaskPool POOL = new TaskPool("isc-light-task", Integer.getInteger("isc_light_task_threads", 4));

	public static boolean submit(Task task) {
		// Without an explicit context, the caller's current request context is passed to the pool.
		return submit(task, RequestContext.get());
	}

	public static boolean submit(Task task, RequestContext ctx) {
		return POOL.submit(task, ctx);
	}

	public static int tasksBefore(String taskId) {
		return POOL.tasksBefore(taskId);
	}
}
