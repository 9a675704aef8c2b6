/*
 * Delivers a named event and its payload to one process instance as a job that can be stored and
 * restored. The public constructor builds the job for scheduling. The package-private constructor
 * rebuilds it from the map that getParamMap produced, so both must use the keys event and data.
 * When the job runs, doJob signals the flow runtime and continues execution only if the signal was
 * accepted.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 处理信号：把事件及其数据交给等待它的流程实例，实例继续执行；不等待该事件的实例不受影响
 */
public class ProcessSignalJob extends AbstractProcessJob {
	/**
	 * Registered under the type name ProcessSignalJob; restoring a stored job of that type calls
	 * the map constructor.
	 */
	public static final JobFactory FACTORY = new ProcessJobFactory("ProcessSignalJob", ProcessSignalJob::new);
	private final String event;
	private final Object data;

	public ProcessSignalJob(long procInstId, String title, ProcessState state, boolean isLight, long jobMutex, String event, Object data) {
		super(procInstId, title, state, isLight, jobMutex);
		this.event = event;
		this.data = data;
	}

	ProcessSignalJob(String title, Map<String, Object> params) {
		super(title, params);
		this.event = D.s(params.get("event"));
		this.data = params.get("data");
	}

	@Override
	protected Map<String, Object> getParamMap() {
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("event", event);
		params.put("data", data);
		return params;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.SIG_PROC;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		// signal returning false leaves the instance as it is, so an instance not waiting for this
		// event is never run by this job.
		if (runtime.signal(event, data)) {
			runtime.run();
		}
	}
}
