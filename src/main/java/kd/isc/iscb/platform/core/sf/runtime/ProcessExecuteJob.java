/*
 * Job that runs a process instance's flow onward from its saved position. ServiceFlowEngine
 * submits it, and can also run it inline; FACTORY restores it from the stored title and JSON
 * parameters.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 执行流程实例：从流程所在的位置运行到结束或等待
 */
public class ProcessExecuteJob extends AbstractProcessJob {
	public static final JobFactory FACTORY = new ProcessJobFactory("ProcessExecuteJob", ProcessExecuteJob::new);

	public ProcessExecuteJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex) {
		super(procInstId, title, state, isLight, jobMutex);
	}

	ProcessExecuteJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.EXE_PROC;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		// Unlike EventWaitingJob, this calls run without calling resume first.
		runtime.run();
	}
}
