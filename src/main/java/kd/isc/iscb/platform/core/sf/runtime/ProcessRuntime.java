/*
 * Persists process instances of service flows. create stores a new Created instance with its
 * serialized runtime, and loadRuntime rebuilds the FlowRuntime from the stored flow and
 * runtime_tag. The saveState overloads write the runtime back together with the resulting state.
 * State changes are direct SQL updates on t_isc_sf_proc_inst, and setRunning only succeeds from an
 * expected state. Logs are separate isc_sf_proc_log records.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.ServiceFlowProcessInstMonitor;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingJob;
import kd.isc.iscb.platform.core.util.DbUpdateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 流程实例（isc_sf_proc_inst，表 t_isc_sf_proc_inst）：状态及保存的运行时，流程日志（isc_sf_proc_log）
 */
public class ProcessRuntime {
	private static final String ENTITY = "isc_sf_proc_inst";
	private static final String LOG = "isc_sf_proc_log";

	/** 新建流程实例（Created），返回实例 id */
	public static long create(long flowId, Object[] inputs) {
		// The id is generated first because it is both the runtime's id and part of the instance
		// number.
		long id = IDService.get().genLongId();
		Flow flow = ServiceFlowParser.getFlow(flowId);
		FlowRuntime runtime = FlowRuntime.create(id, flow, inputs);
		DynamicObject inst = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		inst.set("id", id);
		// For example, flow number SF01 with id 123 gives SF01-123.
		inst.set("number", flow.getAttribute("flow_number") + "-" + id);
		inst.set("flow", ServiceFlowParser.getServiceFlowId(flow));
		inst.set("state", ProcessState.Created.name());
		// The initial runtime, holding the inputs, is serialized so that a job can reload it later
		// through loadRuntime.
		inst.set("runtime_tag", Json.toString(runtime.save()));
		Timestamp now = new Timestamp(System.currentTimeMillis());
		inst.set("created_time", now);
		inst.set("modified_time", now);
		SaveServiceHelper.save(new DynamicObject[] { inst });
		// The monitor is started for the current account after each instance is saved.
		ServiceFlowProcessInstMonitor.start(RequestContext.get().getAccountId());
		return id;
	}

	/** 读取实例的运行时，临时属性 PROCESS_STATE 为实例的状态 */
	public static FlowRuntime loadRuntime(long procInstId) {
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(procInstId, ENTITY);
		if (inst == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("流程实例（%s）不存在。", "ProcessRuntime_0",
					"isc-iscb-platform-core"), procInstId));
		}
		// The flow is resolved through ServiceFlowParser, so a republished design is reparsed
		// before the saved runtime is loaded into it.
		Flow flow = ServiceFlowParser.getFlow(inst.getLong("flow_id"));
		FlowRuntime runtime = FlowRuntime.load(procInstId, flow, Json.<Map<String, Object>>toObject(inst.getString("runtime_tag")));
		// The stored state travels with the runtime as a transient property.
		// ServiceFlowEngine.createAndExecute reads it to detect Failed.
		runtime.setTransientProperty("PROCESS_STATE", inst.getString("state"));
		return runtime;
	}

	/**
	 * 保存运行时及由它得出的状态：终止、完成或等待；等待定时或事件超时的，到时提交唤醒任务
	 */
	public static void saveState(long procInstId, FlowRuntime runtime) {
		// Termination is checked first, so a terminated runtime is recorded as Terminated even if
		// it is also closed. A runtime that is neither terminated nor closed is recorded as
		// Waiting.
		ProcessState state = runtime.isTerminated() ? ProcessState.Terminated
				: runtime.isClosed() ? ProcessState.Complete : ProcessState.Waiting;
		// Passing a null error clears ferror for these states.
		update(procInstId, state, runtime, null);
		// A job is scheduled only for waits with a positive wake time. A wait without an event
		// gets a TimerWaitingJob, and an event wait that has a timeout gets an EventWaitingJob;
		// both are due at the wake time.
		if (runtime.isWaiting() && runtime.getWakeTime() > 0) {
			Timestamp time = new Timestamp(runtime.getWakeTime());
			String title = String.valueOf(runtime.getFlow().getAttribute("flow_number"));
			JobEngine.submit(runtime.getWaitEvent() == null
					? new TimerWaitingJob(procInstId, title, ProcessState.Waiting, false, 0)
					: new EventWaitingJob(procInstId, title, ProcessState.Waiting, false, 0), time);
		}
	}

	/** 执行失败：状态 Failed，记录错误（运行时可为空） */
	public static void saveState(long procInstId, FlowRuntime runtime, Throwable error) {
		// The message is built from the error and its causes. It is used both as the stored error
		// and as an ERROR log entry.
		String message = StringUtil.getCascadeMessage(error);
		update(procInstId, ProcessState.Failed, runtime, message);
		saveLog(procInstId, "ERROR", message);
	}

	private static void update(long procInstId, ProcessState state, FlowRuntime runtime, String error) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Without a runtime, fruntime_tag is left as it was and only the state, error and time
		// change.
		if (runtime == null) {
			DbUpdateUtil.execute("UPDATE t_isc_sf_proc_inst SET fstate=?, ferror=?, fmodified_time=? WHERE fid=?",
					D.asList(state.name(), error, now, procInstId), D.asList(Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
		} else {
			DbUpdateUtil.execute("UPDATE t_isc_sf_proc_inst SET fstate=?, ferror=?, fruntime_tag=?, fmodified_time=? WHERE fid=?",
					D.asList(state.name(), error, Json.toString(runtime.save()), now, procInstId),
					D.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
		}
	}

	/** 实例的状态是 expected 时置为执行中 */
	public static boolean setRunning(long procInstId, ProcessState expected) {
		// The fstate condition means only one caller can move an instance out of the expected
		// state. For example, of two jobs expecting Waiting, only the first gets true.
		return DbUpdateUtil.execute("UPDATE t_isc_sf_proc_inst SET fstate='Running', fmodified_time=? WHERE fid=? AND fstate=?",
				D.asList(new Timestamp(System.currentTimeMillis()), procInstId, expected.name()),
				D.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR)) > 0;
	}

	/** 实例记录的日志数；流程没有日志数量限制（log_record_count）时日志都被记录，没有可丢弃的，为 0 */
	public static int getCurrentLogTotalCount(FlowRuntime runtime) {
		// A limit of zero or below skips the query and reports 0.
		if (D.i(runtime.getFlow().getAttribute("log_record_count")) <= 0) {
			return 0;
		}
		// Counts by loading the primary keys of every log record of the instance and taking the
		// list size.
		return QueryServiceHelper.queryPrimaryKeys(LOG, new QFilter[] { new QFilter("proc_inst", "=", runtime.getId()) },
				null, -1).size();
	}

	public static void saveInfoLog(long procInstId, String message) {
		saveLog(procInstId, "INFO", message);
	}

	public static void batchSaveErrorLog(List<Long> procInstIds, String message) {
		// Writes one log record per id, each saved separately with the same message.
		for (long id : procInstIds) {
			saveLog(id, "ERROR", message);
		}
	}

	private static void saveLog(long procInstId, String level, String message) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
		log.set("proc_inst", procInstId);
		log.set("level", level);
		// The message is shortened with StringUtil.trim to at most 2000 before saving.
		log.set("message", StringUtil.trim(message, 2000));
		log.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	public static DynamicObject getProcessObj(FlowRuntime runtime) {
		// Loads the instance record fresh, for example to read the error text after a failed run.
		return BusinessDataServiceHelper.loadSingle(runtime.getId(), ENTITY);
	}
}
