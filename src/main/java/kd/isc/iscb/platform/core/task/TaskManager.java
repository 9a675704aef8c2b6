/*
 * Queue for ordinary background tasks, backed by one TaskPool whose thread count comes from the
 * system property isc_task_threads, default 4.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.misc.NetUtil;

/** 后台任务的执行队列 */
public class TaskManager {
	private static final TaskPool POOL = new TaskPool("isc-task", Integer.getInteger("isc_task_threads", 4));

	public static boolean submit(Task task) {
		return submit(task, RequestContext.get());
	}

	public static boolean submit(Task task, RequestContext ctx) {
		return POOL.submit(task, ctx);
	}

	/** 排在任务前面的任务数，不在队列中时返回 -1 */
	public static int tasksBefore(String taskId) {
		return POOL.tasksBefore(taskId);
	}

	/** 当前服务节点的标识 */
	public static String getInstanceId() {
		// Taken from NetUtil.getServerId.
		return NetUtil.getServerId();
	}
}
