/*
 * Wraps a Job as a Task whose id is "jobId@accountId", for example "42@acc1". run claims the job's
 * mutex and skips the run if the mutex is taken. It then executes the job through JobRunner and
 * passes any failure to handleError together with its id, title and param. The mutex is released
 * after every run that claimed it.
 */
package kd.isc.iscb.platform.core.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.task.Task;

public abstract class AbstractJobProxy implements Task {
	private Job job;
	private String id;
	private long jobId;

	protected AbstractJobProxy(String account, long jobId, Job job) {
		this.job = job;
		this.jobId = jobId;
		this.id = taskId(jobId, account);
	}

	/**
	 * Builds the same id from the current request's account, so it can be looked up without a
	 * proxy instance.
	 */
	static String taskId(long jobId) {
		String accountId = RequestContext.get().getAccountId();
		return taskId(jobId, accountId);
	}

	private static String taskId(long jobId, String accountId) {
		return jobId + "@" + accountId;
	}

	Job getJob() {
		return this.job;
	}

	@Override
	public final String getId() {
		return this.id;
	}

	public final long getMutex() {
		return this.job.getMutex();
	}

	@Override
	public final void run() {
		if (!JobMutex.require(this)) {
			return;
		}
		try {
			JobRunner.doJob(this.jobId, this.job);
		} catch (Throwable e) {
			Map<String, Object> args = new HashMap<>();
			args.put("id", this.id);
			args.put("title", this.job.getTitle());
			args.put("param", this.job.getParam());
			JobRunner.handleError(this.jobId, e, args);
		} finally {
			// This is reached only after require succeeded, so the mutex is released only by the
			// task that holds it.
			JobMutex.release(this);
		}
	}

	@Override
	public final boolean isJob() {
		return true;
	}

	@Override
	public final String toString() {
		return this.job.getTitle();
	}
}
