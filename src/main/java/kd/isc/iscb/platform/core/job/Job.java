/*
 * Defines a background job: a type-specific JobFactory rebuilds it from its title and param
 * string, and JobRunner calls runX, whose Returns says whether to complete, run again after some
 * seconds or delete the record. Default methods give owner 0, mutex 0 and a non-light task, so a
 * plain implementation only supplies param, title, factory and run. Progress carries either a
 * schedule and state snapshot or a total and completed count.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;

public interface Job {

	/** 恢复任务所需的参数，由 {@link JobFactory#restore(String, String)} 还原 */
	String getParam();

	String getTitle();

	JobFactory getFactory();

	void run();

	default long getOwnerId() {
		return 0L;
	}

	/**
	 * A non-zero mutex id sends the job through MutexTaskManager and the isc_job_mutex limits in
	 * JobMutex; 0 means no limit.
	 */
	default long getMutex() {
		return 0L;
	}

	/**
	 * True routes the job to LightTaskManager, which JobLoader checks before the mutex.
	 */
	default boolean isLightTask() {
		return false;
	}

	/**
	 * Plain jobs run once and report DEFAULT, which JobRunner records as complete.
	 */
	default Returns runX() {
		run();
		return Returns.DEFAULT;
	}

	@Deprecated
	default String getJobSummary() {
		return null;
	}

	default String refreshProgress() {
		return null;
	}

	default Progress getRealtimeProgress() {
		return null;
	}

	/** 任务执行后的处理方式：完成、若干秒后再次执行或删除任务记录 */
	final class Returns {
		/**
		 * againSeconds -1 means no rerun; JobRunner checks delete first and then againSeconds >=
		 * 0, so DELETE wins.
		 */
		public static final Returns DEFAULT = new Returns(-1, false);
		public static final Returns DELETE = new Returns(-1, true);

		private final int againSeconds;
		private final boolean delete;

		private Returns(int againSeconds, boolean delete) {
			this.againSeconds = againSeconds;
			this.delete = delete;
		}

		/**
		 * Negative seconds are clamped to 0, so again(-5) means run again at once instead of being
		 * read as DEFAULT.
		 */
		public static Returns again(int seconds) {
			return new Returns(Math.max(seconds, 0), false);
		}

		int getAgainSeconds() {
			return againSeconds;
		}

		boolean isDelete() {
			return delete;
		}
	}

	/**
	 * The first constructor fills the schedule fields and leaves the counts at 0; the second fills
	 * the counts and leaves scheduledTime and state null.
	 */
	class Progress {
		private Timestamp scheduledTime;
		private JobState state;
		private String description;
		private String stackTrace;
		private long total;
		private long completed;

		public Progress(Timestamp scheduledTime, JobState state, String description, String stackTrace) {
			this.scheduledTime = scheduledTime;
			this.state = state;
			this.description = description;
			this.stackTrace = stackTrace;
		}

		public Progress(long total, long completed, String description) {
			this.total = total;
			this.completed = completed;
			this.description = description;
		}

		public Timestamp getScheduledTime() {
			return scheduledTime;
		}

		public JobState getState() {
			return state;
		}

		public String getDescription() {
			return description;
		}

		public String getStackTrace() {
			return stackTrace;
		}

		public void setStackTrace(String stackTrace) {
			this.stackTrace = stackTrace;
		}

		public long getTotal() {
			return total;
		}

		public long getCompleted() {
			return completed;
		}

		/**
		 * Turns a scheduled snapshot into a running one, reusing scheduledTime to hold the start
		 * time.
		 */
		void setRunning(Timestamp startedTime) {
			this.state = JobState.RUNNING;
			this.scheduledTime = startedTime;
		}
	}
}
