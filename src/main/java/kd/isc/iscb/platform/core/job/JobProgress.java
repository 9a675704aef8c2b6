/*
 * Tracks the jobs running on this node in a map keyed by job id, with each job's thread and start
 * time. register adds an entry and starts a refresher that writes every job's refreshProgress to
 * JobState every ten seconds, then resubmits itself while jobs remain. unregister removes the
 * entry. getProgress and dumpStackTrace read the same map, so they answer only for jobs registered
 * and not yet unregistered on this node.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;

/** 本节点正在执行的后台任务，定时把进度写入任务记录 */
public final class JobProgress {
	private static final int REFRESH_SECONDS = 10;
	private static final Map<Long, Running> running = new ConcurrentHashMap<Long, Running>();
	/**
	 * True while a refresher run is submitted and not yet finished, so at most one is pending at a
	 * time.
	 */
	private static final AtomicBoolean refreshing = new AtomicBoolean();

	private JobProgress() {
	}

	static void register(long jobId, Job job) {
		// Records the calling thread, so register must be called from the thread that executes the
		// job, or the stack dump shows the wrong thread.
		running.put(jobId, new Running(job, Thread.currentThread()));
		if (refreshing.compareAndSet(false, true)) {
			ScheduleManager.submit(REFRESHER, REFRESH_SECONDS);
		}
	}

	static void unregister(long jobId) {
		running.remove(jobId);
	}

	/** 执行中的任务的实时进度，任务不在本节点执行时返回 null */
	static Job.Progress getProgress(long jobId) {
		Running r = running.get(jobId);
		if (r == null) {
			return null;
		}
		Job.Progress progress = r.job.getRealtimeProgress();
		if (progress == null) {
			// A fallback when the job offers no realtime progress: RUNNING state, with the value
			// from refreshProgress.
			progress = new Job.Progress(r.startedTime, JobState.RUNNING, r.job.refreshProgress(), null);
		}
		progress.setRunning(r.startedTime);
		return progress;
	}

	/** 把执行线程的堆栈保存到任务记录，任务不在本节点执行时返回 false */
	public static boolean dumpStackTrace(long jobId) {
		Running r = running.get(jobId);
		if (r == null) {
			return false;
		}
		StringBuilder s = new StringBuilder(r.thread.toString());
		for (StackTraceElement e : r.thread.getStackTrace()) {
			s.append("\n\tat ").append(e);
		}
		JobState.saveStackTrace(jobId, s.toString());
		return true;
	}

	private static final DaemonTask REFRESHER = new DaemonTask() {
		@Override
		public String getId() {
			return "JobProgress.refresher";
		}

		@Override
		public void run() {
			try {
				for (Map.Entry<Long, Running> entry : running.entrySet()) {
					JobState.setProgress(entry.getKey(), entry.getValue().job.refreshProgress());
				}
			} finally {
				// The flag is cleared before the emptiness check, so a register racing with this
				// step either wins the compareAndSet itself or sees it taken here; either way
				// exactly one refresher is resubmitted and no refresh is lost. With an empty map
				// the refresher stops until the next register.
				refreshing.set(false);
				if (!running.isEmpty() && refreshing.compareAndSet(false, true)) {
					ScheduleManager.submit(this, REFRESH_SECONDS);
				}
			}
		}
	};

	private static final class Running {
		private final Job job;
		private final Thread thread;
		/**
		 * Taken when Running is built, that is at register time.
		 */
		private final Timestamp startedTime = new Timestamp(System.currentTimeMillis());

		Running(Job job, Thread thread) {
			this.job = job;
			this.thread = thread;
		}
	}
}
