/*
 * Background job that runs when an event wait times out. It resumes the waiting runtime and runs
 * it on to its next end or wait. ProcessRuntime.saveState submits it for the wake time, and
 * FACTORY restores it from the job's title and JSON parameters.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 事件等待超时：等待事件的流程实例不再等待，继续执行
 */
public class EventWaitingJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessJobFactory("EventWaitingJob", EventWaitingJob::new);

	public EventWaitingJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
		super(procInstId, title, state, isLight, jobMutex);
	}

	EventWaitingJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.WAIT_PROC;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		// resume is called before run, so the wait is ended before execution continues.
		runtime.resume();
		runtime.run();
	}
}
