package kd.isc.iscb.platform.core.job;

/** Runs a job as the host does: restored by its registered type, submitted and waited for to its end. */
public class Jobs {
	/**
	 * Polls up to 500 × 20 ms, about 10 s. The last progress is returned even if not final, so
	 * callers must assert on its state.
	 */
	public static Job.Progress run(String type, String title, String param) throws InterruptedException {
		long jobId = JobEngine.submit(JobEngine.getFactory(type).restore(title, param));
		Job.Progress progress = JobEngine.getProgress(jobId, false);
		for (int i = 0; i < 500 && !progress.getState().isFinal(); i++) {
			Thread.sleep(20);
			progress = JobEngine.getProgress(jobId, false);
		}
		return progress;
	}
}
