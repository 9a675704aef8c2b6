/*
 * Runs, once per account, a self-resubmitting task that finds service-flow process instances left
 * in Running whose fmodified_time is more than 20 minutes old. For these instances it saves an
 * error log and sets their state to Interrupted. It stops for good when the process-instance table
 * is absent, and it also stops when a scan fails with a message naming a missing or unknown
 * object. It scans only on the master node; other nodes recheck after 60, and the master rescans
 * after 60 * 10.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowProcessInstMonitor implements Task {
	private String id;
	/**
	 * Staleness threshold: 20 minutes, 1200000 ms.
	 */
	private final int offset = 1000 * 60 * 20;

	ServiceFlowProcessInstMonitor(String accountId) {
		id = "M:" + accountId;
	}

	private static final Set<String> started = ConcurrentHashMap.newKeySet();

	/** 启动账套的流程实例监控，每个账套一次 */
	public static void start(String accountId) {
		// The set's add returns false for a known account, so repeat calls submit nothing; the
		// shown code never removes entries.
		if (started.add(accountId)) {
			ScheduleManager.submit(new ServiceFlowProcessInstMonitor(accountId), 0);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		if (isNotReady()) {
			// Returning without resubmitting ends this account's monitor.
			return;
		}

		// 以下代码只在集群的主节点执行。
		if (!JobEngine.isMaster()) {
			ScheduleManager.submit(this, 60);
			return;
		}

		boolean exit = false;
		try {
			long now = System.currentTimeMillis();
			Timestamp expire_time = new Timestamp(now - offset);

			// 检查过期任务
			List<DataRow> list = searchInactiveTasks(expire_time);
			interruptProcInst(list);
		} catch (Throwable e) {
			logger.warn("ServiceFlowProcessInstMonitor failed.", e);

			String message = e.getMessage();
			if (message != null) {
				// When exit is set, the finally block skips resubmission and the monitor ends.
				exit = message.contains("doesn't exist") || message.contains("unknown");
			}
		} finally {
			if (!exit) {
				ScheduleManager.submit(this, 60 * 10);
			}
		}
	}

	private static void interruptProcInst(List<DataRow> list) {
		int size = list.size();
		if (size == 0) {
			return;
		}

		// Two extra slots hold the leading state and modified-time parameters.
		List<Object> values = new ArrayList<>(size + 2);
		List<Integer> types = new ArrayList<>(size + 2);
		StringBuilder sb = new StringBuilder();
		// The fstate = 'Running' guard keeps instances whose state changed after the scan from
		// being overwritten.
		sb.append("update T_ISC_SF_PROC_INST set fstate = ?,fmodified_time = ? where fstate = 'Running' and fid in (");
		values.add("Interrupted");
		types.add(Types.VARCHAR);
		values.add(new Timestamp(System.currentTimeMillis()));
		types.add(Types.TIMESTAMP);

		List<Long> procInstIds = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			DataRow e = list.get(i);
			long procInstId = D.l(e.get("fid"));
			// For three rows this builds "fid in (?,?,?)" with values [Interrupted, now, id1, id2,
			// id3].
			if (i > 0) {
				sb.append(',');
			}
			procInstIds.add(procInstId);
			values.add(procInstId);
			sb.append('?');
			types.add(Types.BIGINT);
		}
		sb.append(')');
		// The error log is written for every scanned id before the update runs.
		ProcessRuntime.batchSaveErrorLog(procInstIds, ResManager.loadKDString(
				"流程实例执行超过20分钟未响应，请手动重试。", "ServiceFlowProcessInstMonitor_0", "isc-iscb-platform-core"));

		Connection cn = TX.__getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sb.toString(), values, types);
		} finally {
			DbUtil.close(cn, true);
		}
		// size counts the scanned rows, not the rows the update changed.
		logger.info(size + "个流程实例重置为中断状态。");
	}

	private boolean isNotReady() {
		Connection cn = null;
		try {
			String sql = "select count(*) as c from KSQL_USERTABLES WHERE KSQL_TABNAME='T_ISC_SF_PROC_INST'";
			cn = TX.__getConnection("ISCB", true);
			// A zero count for the table name means it does not exist yet.
			return D.i(DbUtil.executeScalar(cn, sql)) == 0;
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private static List<DataRow> searchInactiveTasks(Timestamp timestamp) {
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			String sql = "SELECT fid FROM T_ISC_SF_PROC_INST  WHERE fstate = 'Running' and fmodified_time < ?";
			return DbUtil.executeList(cn, sql, Collections.singletonList(timestamp), Collections.singletonList(Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, false);
		}

	}

	private static Log logger = LogFactory.getLog(ServiceFlowProcessInstMonitor.class);
}
