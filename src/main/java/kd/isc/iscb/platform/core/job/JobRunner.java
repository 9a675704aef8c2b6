/*
 * Runs one job under its record state: doJob claims the job, registers a cancel signal and
 * progress, runs it and records delete, rerun or completion, unregistering both in finally.
 * handleError records failures of a running job, and cancel signals a running job locally or
 * broadcasts to other nodes.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.task.SignalManager;

/** 执行一个后台任务并记录其状态 */
final class JobRunner {

	private JobRunner() {
	}

	static void doJob(long jobId, Job job) {
		if (!JobState.setRunning(jobId)) {
			return; // 已被撤消或已在其它线程执行
		}
		String signal = signalId(jobId);
		SignalManager.registerTask(signal);
		JobProgress.register(jobId, job);
		try {
			Job.Returns returns = job.runX();
			if (returns.isDelete()) {
				JobState.delete(jobId);
			} else if (returns.getAgainSeconds() >= 0) {
				// Rerun: the record returns to ready after againSeconds and JobEngine is notified
				// for that time, so again(30) is loaded about 30 s later.
				JobState.resetReady(jobId, job, returns.getAgainSeconds());
				JobEngine.notify(System.currentTimeMillis() + returns.getAgainSeconds() * 1000L);
			} else {
				JobState.setComplete(jobId, job);
			}
		} finally {
			JobProgress.unregister(jobId);
			SignalManager.unregisterTask(signal);
		}
	}

	static void handleError(long jobId, Throwable e, Map<String, Object> args) {
		LogFactory.getLog(JobRunner.class).warn("job failed: " + args, e);
		JobState.setFailedOnRunning(jobId, e);
	}

	/** 撤消执行中的任务：本节点没有时通知其它节点 */
	static void cancel(long jobId) {
		String signal = signalId(jobId);
		if (!SignalManager.cancel(signal)) {
			BroadcastService.broadcastMessageWithApp("iscb", SignalManager.class.getName(), "cancel",
					new Object[] { signal });
		}
	}

	private static String signalId(long jobId) {
		return "job:" + jobId + "@" + RequestContext.get().getAccountId();
	}
}
