/*
 * Runs tasks on a fixed number of daemon threads fed by an unbounded FIFO queue. accepted holds
 * the ids of tasks that are queued or running, so submit refuses a second task with the same id
 * until the first run ends. Each Entry runs its task under a copy of the submitter's
 * RequestContext and clears the context afterwards.
 */
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.LogFactory;

/** 固定线程数、先进先出的任务池；同一标识的任务在排队或执行时不重复加入 */
final class TaskPool {
	private final ThreadPoolExecutor executor;
	private final Set<String> accepted = ConcurrentHashMap.newKeySet();

	TaskPool(final String name, int threads) {
		final AtomicInteger count = new AtomicInteger();
		// Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait rather
		// than being rejected. With the name "sync", threads are named sync-1, sync-2 and so on.
		this.executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), r -> {
					Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				});
		// Idle threads, core ones included, exit after 60 seconds and are recreated on demand.
		this.executor.allowCoreThreadTimeOut(true);
	}

	boolean submit(Task task, RequestContext ctx) {
		if (!accepted.add(task.getId())) {
			return false;
		}
		// The context is copied so that later changes to the caller's context do not reach the
		// queued task.
		executor.execute(new Entry(task, ctx.copy()));
		return true;
	}

	int tasksBefore(String taskId) {
		List<Runnable> queued = new ArrayList<Runnable>(executor.getQueue());
		for (int i = 0; i < queued.size(); i++) {
			// Returns the queue position: 0 means next to run. A task that is already running or
			// not queued gives -1.
			if (((Entry) queued.get(i)).task.getId().equals(taskId)) {
				return i;
			}
		}
		return -1;
	}

	private final class Entry implements Runnable {
		private final Task task;
		private final RequestContext ctx;

		Entry(Task task, RequestContext ctx) {
			this.task = task;
			this.ctx = ctx;
		}

		@Override
		public void run() {
			runUnder(task, ctx);
			// The id is freed even when the task fails, because runUnder catches every Throwable.
			accepted.remove(task.getId());
		}
	}

	/** Runs the task under the context in this thread; a failure is logged. */
	static void runUnder(Task task, RequestContext ctx) {
		RequestContext.set(ctx);
		try {
			task.run();
		} catch (Throwable e) {
			LogFactory.getLog(TaskPool.class).warn("task " + task.getId() + " failed.", e);
		} finally {
			// Clearing the context stops a pooled thread from carrying it into the next task.
			RequestContext.set(null);
		}
	}
}
