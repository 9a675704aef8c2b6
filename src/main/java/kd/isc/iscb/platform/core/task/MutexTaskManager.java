/*
 * Queue for mutex-ruled background tasks, backed by one TaskPool whose thread count comes from the
 * system property isc_mutex_task_threads, default 2.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.context.RequestContext;

/** 带互斥规则的后台任务的执行队列 */
public class MutexTaskManager {
	private static final TaskPool POOL = new TaskPool("isc-mutex-task", Integer.getInteger("isc_mutex_task_threads", 2));

	public static boolean submit(Task task, RequestContext ctx) {
		return POOL.submit(task, ctx);
	}

	public static int tasksBefore(String taskId) {
		return POOL.tasksBefore(taskId);
	}
}
