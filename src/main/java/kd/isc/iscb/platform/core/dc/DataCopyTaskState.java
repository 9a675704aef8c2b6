/*
 * Keeps one data integration execution row in t_isc_data_copy_execution moving through its states
 * with guarded UPDATE statements, and saves its progress through a self-rescheduling daemon task.
 * run copies the runner's counter into the row. It resubmits itself with a delay of 5 only while
 * the row is still in R and the runner reports it is running. setStarting zeroes the stored counts
 * and increments the execute count, so a retried execution starts counting again from zero.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.DbUpdateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;

/**
 * 数据集成执行结果（t_isc_data_copy_execution）的状态：C 创建、W 等待、R 执行中、S 成功、F 失败；
 * 执行中每 5 秒保存一次进度
 */
public class DataCopyTaskState implements DaemonTask {
	private final DataCopyRunner runner;

	public DataCopyTaskState(DataCopyRunner runner) {
		this.runner = runner;
	}

	@Override
	public String getId() {
		// The task id carries the execution's primary key, giving one progress task id per
		// execution.
		return "DataCopyTaskState#" + runner.getParam().getExecution().getPkValue();
	}

	@Override
	public void run() {
		Counter c = runner.getParam().getCounter();
		String sql = "UPDATE t_isc_data_copy_execution SET ftotal_count=?, fsuccess_count=?, ffailed_count=?, fmodified_time=? WHERE fid=? AND fstate='R'";
		// Because of the short-circuit, the update runs before isRunning is checked. A call made
		// after the runner has finished still stores one last snapshot but does not reschedule.
		if (update(sql, D.asList(c.getTotal(), c.getSuccess(), c.getFailed(), now(),
				runner.getParam().getExecution().getPkValue()),
				D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.TIMESTAMP, Types.BIGINT))
				&& runner.isRunning()) {
			ScheduleManager.submit(this, 5);
		}
	}

	/** 开始执行：执行次数加一，计数清零；第一次执行时记录开始时间 */
	public static boolean setStarting(long id, String expected, boolean first) {
		// COALESCE turns a null execute count into 1 on the first start. With first=true the SQL
		// gains ", fstart_time=?", while later attempts leave the original start time in place.
		String sql = "UPDATE t_isc_data_copy_execution SET fstate='R', fexecute_count=COALESCE(fexecute_count,0)+1,"
				+ " ftotal_count=0, fsuccess_count=0, ffailed_count=0, fmodified_time=?"
				+ (first ? ", fstart_time=?" : "") + " WHERE fid=? AND fstate=?";
		Timestamp now = now();
		// The parameter lists must follow the placeholder order: modified time, then start time
		// when first is true, then fid, then the expected state.
		return first
				? update(sql, D.asList(now, now, id, expected),
						D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR))
				: update(sql, D.asList(now, id, expected), D.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
	}

	public static boolean setWaiting(long id, String expected) {
		String sql = "UPDATE t_isc_data_copy_execution SET fstate='W', fmodified_time=? WHERE fid=? AND fstate=?";
		return update(sql, D.asList(now(), id, expected), D.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
	}

	/**
	 * Moves C, W or R rows to F with an end time; rows already in S or F are left unchanged.
	 */
	public static boolean setFailed(long id) {
		String sql = "UPDATE t_isc_data_copy_execution SET fstate='F', fend_time=?, fmodified_time=? WHERE fid=? AND fstate IN('C','W','R')";
		return update(sql, D.asList(now(), now(), id), D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
	}

	static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Returns true when at least one row was updated.
	 */
	static boolean update(String sql, List<Object> params, List<Integer> types) {
		return DbUpdateUtil.execute(sql, params, types) > 0;
	}
}
