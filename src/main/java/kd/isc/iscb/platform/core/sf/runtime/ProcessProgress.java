/*
 * Heartbeat task that stamps an instance's modified time while its state is Running. It
 * reschedules itself only when that update touched a row, so the chain stops once the instance
 * leaves Running or no longer exists.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.sql.Types;

import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.DbUpdateUtil;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 执行中的流程实例每 13 秒刷新修改时间，以免被当作无响应的实例中断
 */
public class ProcessProgress implements Task {
	private final FlowRuntime runtime;

	public ProcessProgress(FlowRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public String getId() {
		// The id includes the runtime id, which gives one task id per instance.
		return "ProcessProgress#" + runtime.getId();
	}

	@Override
	public void run() {
		if (DbUpdateUtil.execute("UPDATE t_isc_sf_proc_inst SET fmodified_time=? WHERE fid=? AND fstate='Running'",
				D.asList(new Timestamp(System.currentTimeMillis()), runtime.getId()), D.asList(Types.TIMESTAMP, Types.BIGINT)) > 0) {
			ScheduleManager.submit(this, 13);
		}
	}
}
