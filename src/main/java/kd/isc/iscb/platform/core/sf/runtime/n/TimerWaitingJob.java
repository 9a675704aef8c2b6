/*
 * Job fired when a timed wait in a process instance expires; it resumes the instance and runs it
 * onward. It has no extra parameters. Its factory is the separate singleton TimerWaitingJobFactory
 * rather than a static field of this class.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 定时等待到时：流程实例继续执行
 */
public class TimerWaitingJob extends AbstractProcessJob {
	public TimerWaitingJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
		super(procInstId, title, state, isLight, jobMutex);
	}

	TimerWaitingJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	public JobFactory getFactory() {
		return TimerWaitingJobFactory.INSTANCE;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.WAIT_PROC;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		// Resumes the instance from its timed wait first, then runs it onward within the same job.
		runtime.resume();
		runtime.run();
	}
}
