/*
 * Job that stops a process instance through its flow runtime. It stores no parameters beyond those
 * of the base job, so its factory rebuilds it from the base parameter map alone.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 终止流程实例
 */
public class ProcessTerminateJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessJobFactory("ProcessTerminateJob", ProcessTerminateJob::new);

	public ProcessTerminateJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
		super(procInstId, title, state, isLight, jobMutex);
	}

	ProcessTerminateJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.TER_PROC;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		// No run follows, unlike the signal and timer jobs, so the flow does not execute further
		// here.
		runtime.terminate();
	}
}
