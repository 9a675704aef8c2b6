/*
 * Starts service flows in three ways. The first persists an instance through ProcessRuntime and
 * submits a ProcessExecuteJob to the job engine. The second persists an instance and runs that
 * same job inline. The third runs a transient FlowRuntime with id 0 that is never stored. Signals
 * reach an instance through a ProcessSignalJob that expects the Waiting state.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.trace.TraceManager;

/**
 * 启动服务流程：新建流程实例由后台任务执行，或在当前线程执行；也可不建实例直接执行
 */
public class ServiceFlowEngine {

	/** 新建流程实例并提交执行，返回实例 id */
	public static long createAndStart(long flowId, Object[] inputs) {
		long id = ProcessRuntime.create(flowId, inputs);
		// The job expects the instance to be in the Created state that ProcessRuntime.create just
		// stored.
		JobEngine.submit(new ProcessExecuteJob(id, title(flowId), ProcessState.Created, false, 0));
		return id;
	}

	/**
	 * 新建流程实例并在当前线程执行：返回实例 id 及输出变量的值；流程未结束（等待中）时值为 null，执行失败时抛出其错误
	 */
	public static Pair<Long, Object[]> createAndExecute(long flowId, Object[] inputs, Map<?, ?> ctx) {
		long id = ProcessRuntime.create(flowId, inputs);
		// The job runs in the calling thread. Afterwards the state is read back from storage
		// rather than taken from the job.
		new ProcessExecuteJob(id, title(flowId), ProcessState.Created, false, 0).run();
		FlowRuntime runtime = ProcessRuntime.loadRuntime(id);
		// A failed run is detected through the stored PROCESS_STATE property, and the instance's
		// saved error text is rethrown to the caller.
		if (ProcessState.Failed.name().equals(runtime.getTransientProperty("PROCESS_STATE"))) {
			throw new IscBizException(ProcessRuntime.getProcessObj(runtime).getString("error"));
		}
		// Outputs are returned only once the runtime is closed. A flow paused at a wait node
		// yields null outputs, but its id can still be used with signal or
		// ServiceFlowHelper.getState.
		return new Pair<Long, Object[]>(id, runtime.isClosed() ? runtime.getOutputs() : null);
	}

	/** 不建流程实例，在当前线程执行到结束（许可校验同流程实例的执行），返回输出变量的值；流程不能等待 */
	public static Object[] executeWithoutProcInst(long flowId, Object[] inputs, Map<?, ?> ctx) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		// Id 0 means no instance record backs this runtime, and nothing here saves it. For that
		// reason the runtime must finish within this call, which is checked after run.
		FlowRuntime runtime = FlowRuntime.create(0, flow, inputs);
		// The license flag is pushed before the checks and popped in finally. This way every push
		// is matched by a pop, even when the license check or the flow throws.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
		try {
			AbstractProcessJob.checkLicense(runtime);
			checkDisableTrace(runtime);
			runtime.run();
		} finally {
			ConnectionManager.popResLicense();
		}
		if (!runtime.isClosed()) {
			throw new IscBizException(String.format(ResManager.loadKDString("无实例执行的服务流程（%s）不能等待。",
					"ServiceFlowEngine_0", "isc-iscb-platform-core"), flow.getAttribute("flow_number")));
		}
		return runtime.getOutputs();
	}

	/** 把事件及其数据交给等待它的流程实例 */
	public static void signal(long procInstId, String event, Object data) {
		// The job is given Waiting as its expected state, and the event name serves as its title.
		JobEngine.submit(new ProcessSignalJob(procInstId, event, ProcessState.Waiting, false, 0, event, data));
	}

	/** 流程设置了不输出调用链时，关闭当前线程的跟踪 */
	public static void checkDisableTrace(FlowRuntime runtime) {
		if (D.x(runtime.getFlow().getAttribute("disable_trace"))) {
			TraceManager.disableTrace();
		}
	}

	private static String title(long flowId) {
		// Each call goes through ServiceFlowParser.getFlow, which reuses the cached Flow unless
		// the design changed.
		return String.valueOf(ServiceFlowParser.getFlow(flowId).getAttribute("flow_number"));
	}
}
