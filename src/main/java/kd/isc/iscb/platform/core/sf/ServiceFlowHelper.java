/*
 * Builds a plain status map for a process instance from its stored record. Once the runtime has
 * closed, the map also holds the outputs keyed by output variable name.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;

public class ServiceFlowHelper {
	/** 流程实例的状态：id、编码、状态、错误，结束后还有输出变量的值（output） */
	public static Map<String, Object> getState(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst");
		if (inst == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例（%s）不存在。", "ServiceFlowHelper_0",
					"isc-iscb-platform-core"), procInstId));
		}
		Map<String, Object> state = new HashMap<>();
		state.put("id", procInstId);
		state.put("number", inst.getString("number"));
		state.put("state", inst.getString("state"));
		state.put("error", inst.getString("error"));
		// The runtime is loaded separately through ProcessRuntime, which throws if the instance
		// record is missing.
		FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
		if (runtime.isClosed()) {
			Map<String, Object> output = new LinkedHashMap<>();
			List<? extends Variable> vars = runtime.getFlow().getOutputVariables();
			Object[] values = runtime.getOutputs();
			// Outputs are matched to output variables by position, and LinkedHashMap keeps the
			// declared order. For example, variables [a, b] with values [1, 2] give {a=1, b=2}.
			for (int i = 0; i < values.length; i++) {
				output.put(vars.get(i).getName(), values[i]);
			}
			state.put("output", output);
		}
		return state;
	}
}
