/*
 * Keeps one data comparison execution row in t_isc_data_comp_exe moving through its states with
 * guarded UPDATE statements. Each static setter changes fstate only when the row is still in the
 * state the caller expects, and its boolean result says whether a row was actually changed. As a
 * daemon task, run copies the runner's counter into the row while the row is in state R, then
 * resubmits itself with a delay of 2. Progress saving therefore stops by itself once the row
 * leaves R.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.DbUpdateUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 数据对比执行记录（t_isc_data_comp_exe）的状态：C 创建、W 等待、R 执行中、S 成功、F 失败；执行中每 2 秒保存一次进度
 */
public class DataCompTaskState implements DaemonTask {
	private final DataCompRunner runner;

	public DataCompTaskState(DataCompRunner runner) {
		this.runner = runner;
	}

	/**
	 * The id carries the execution's primary key, so each execution has its own task id, e.g.
	 * DataCompTaskState#1001 for execution 1001.
	 */
	@Override
	public String getId() {
		return "DataCompTaskState#" + id(runner.getParam());
	}

	@Override
	public void run() {
		Counter c = runner.getParam().getCounter();
		String sql = "UPDATE t_isc_data_comp_exe SET ftotal_count=?, fsuccess_count=?, ffailed_count=?, fnot_exist_count=?, fmodified_time=? WHERE fid=? AND fstate='R'";
		// The fstate='R' guard makes the update match no row once the execution has been moved to
		// S, F or any other state; update then returns false and the task is not submitted again.
		if (update(sql, D.asList(c.getTotal_count(), c.getSuccess_count(), c.getFailed_count(), c.getNot_exist_count(),
				now(), id(runner.getParam())), D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
						Types.TIMESTAMP, Types.BIGINT))) {
			ScheduleManager.submit(this, 2);
		}
	}

	/**
	 * Works as a compare-and-set from expected to R: a false result means the row was missing or
	 * already in another state, and the caller should not treat the execution as started.
	 */
	public static boolean setStarting(long id, String expected) {
		String sql = "UPDATE t_isc_data_comp_exe SET fstate='R', fstart_time=?, fmodified_time=? WHERE fid=? AND fstate=?";
		return update(sql, D.asList(now(), now(), id, expected),
				D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
	}

	public static boolean setWaiting(long id, String expected) {
		String sql = "UPDATE t_isc_data_comp_exe SET fstate='W', fmodified_time=? WHERE fid=? AND fstate=?";
		return update(sql, D.asList(now(), id, expected), D.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
	}

	/**
	 * Accepts C, W and R, so an execution can be failed before it ever started, while rows already
	 * in S or F are left as they are.
	 */
	public static boolean setFailed(long id) {
		String sql = "UPDATE t_isc_data_comp_exe SET fstate='F', fend_time=?, fmodified_time=? WHERE fid=? AND fstate IN('C','W','R')";
		return update(sql, D.asList(now(), now(), id), D.asList(Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT));
	}

	/**
	 * Reads the "id" property of the execution object held by the parameter.
	 */
	static long id(DataCompParam param) {
		return param.getExecution().getLong("id");
	}

	static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * An update counts as successful when at least one row was affected.
	 */
	static boolean update(String sql, List<Object> params, List<Integer> types) {
		return DbUpdateUtil.execute(sql, params, types) > 0;
	}
}
