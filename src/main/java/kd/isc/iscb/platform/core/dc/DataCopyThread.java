/*
 * Runs one data-copy execution on a single node at a time, guarded by a distributed lock on its
 * execution id. If that lock is taken, the execution is marked waiting and resubmitted as a job 15
 * to 45 seconds later. Once it holds the lock, it loads the execution record and builds a runner.
 * It may then take a pushed-data lock and a mutex lock, and each one it cannot get leads to the
 * same wait-and-reschedule. It copies only after a successful transition to starting, then records
 * success or failure, with failures either ending the execution or scheduling a retry.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyThread implements Task {

	private DynamicObject execution;
	private long executionId;

	private DataCopyRunner runner;
	/**
	 * Last known execution state, passed to DataCopyTaskState transitions as the expected current
	 * state; init loads it from the record, setWaiting changes it to "W" and a retryable failure
	 * to "F".
	 */
	private String state = "C";
	private String number = "";

	/**
	 * Whether this is the execution's first run; init recomputes it from execute_count, and doJob
	 * clears it once a start transition succeeds.
	 */
	private boolean first;

	@Override
	public String getId() {
		return String.valueOf(executionId);
	}

	public long getExecutionId() {
		return executionId;
	}

	DataCopyThread(long executionId, boolean first) {
		this.executionId = executionId;
		this.first = first;
	}

	@Override
	public void run() {
		// tryLock does not wait, so when another holder owns this execution the thread marks
		// itself waiting and reschedules instead of blocking.
		try (DLock lock = DLock.create("/isc/iscb/data_copy/" + executionId).fastMode()) {
			if (lock.tryLock()) {
				doDataCopy();
			} else {
				delay();
			}
		}
	}

	private void delay() {
		try {
			if (setWaiting()) {
				reschedule();
			}
		} catch (Throwable e) {
			handleUnexpectedError(e);
		}
	}

	private void doDataCopy() {
		try {
			init();
			String key = runner.getParam().getPushedDataLock();
			if (key != null) {
				doJobWithDataLock(key);
			} else {
				doJobNoIdLock();
			}
		} catch (Throwable e) {
			// A cancellation propagates to the caller without being marked failed here; the
			// finally block still clears the runner.
			if (e instanceof TaskCancelException) {
				throw e;
			}
			handleUnexpectedError(e);
		} finally {
			// With runner cleared, isRunning reports false, getCounter returns null, and the next
			// run's init reloads the execution record.
			runner = null;
		}
	}

	private void doJobWithDataLock(String key) {
		try (DLock lock = DLock.create(key).fastMode()) {
			if (lock.tryLock()) {
				doJobNoIdLock();
			} else {
				if (setWaiting()) {
					reschedule();
				}
			}
		}
	}

	private void doJobNoIdLock() {
		if (runner.getParam().getMutex() == null) {
			doJob();
		} else {
			doMutexJob();
		}
	}

	private void doMutexJob() {
		String mutex = runner.getParam().getMutex();
		try (DLock lock = DLock.create("/isc/iscb/data_copy/" + mutex).fastMode()) {
			if (lock.tryLock()) {
				doJob();
			} else {
				if (setWaiting()) {
					reschedule();
				}
			}
		}
	}

	private void reschedule() {
		Timestamp ts = nextScheduleTime();
		DynamicObject execution = getExecution();
		// The resubmitted job carries the current first flag and the record's job_mutex_id.
		DataCopyJob job = new DataCopyJob(execution.getString("number"), false, executionId, first,
				execution.getLong("job_mutex_id"));
		JobEngine.submit(job, ts);
	}

	/**
	 * @return [15 - 45] 秒后执行
	 */
	public static Timestamp nextScheduleTime() {
		// nextInt(30000) yields 0 to 29999, so the delay is 15000 to 44999 ms after now.
		return new Timestamp(System.currentTimeMillis() + 15000 + rnd.nextInt(30000));
	}

	private static final Random rnd = new Random();

	private boolean setWaiting() {
		// The local state changes only when DataCopyTaskState accepts the move from the current
		// state; on false the caller does not reschedule.
		if (DataCopyTaskState.setWaiting(executionId, state)) {
			state = "W";
			return true;
		}
		return false;
	}

	private void doJob() {
		if (DataCopyTaskState.setStarting(executionId, state, first)) {
			first = false;
			execute();
		}
	}

	private void handleUnexpectedError(Throwable e) {
		logger.warn("data_copy_exection_unexpected_failure. id=" + executionId + ", number=" + number, e);
		// If the failed state cannot be written now, another attempt to write it and save the
		// error log is submitted with delay 3.
		if (!DataCopyTaskState.setFailed(executionId)) {
			asyncTrySetFailed(executionId, execution, e);
		} else {
			saveError(e, executionId, execution);
		}
	}

	/**
	 * 异步再次尝试设置失败状态并保存错误日志
	 */
	private static void asyncTrySetFailed(long executionId, DynamicObject execution, Throwable error) {
		ScheduleManager.submit(new LightTask() {
			@Override
			public void run() {
				DataCopyTaskState.setFailed(executionId);
				saveError(error, executionId, execution);
			}

			@Override
			public String getId() {
				return id;
			}

			private String id = UUID.randomUUID().toString();

		}, 3);
	}

	private static void saveError(Throwable e, long executionId, DynamicObject execution) {
		try {
			String s = StringUtil.toString(e);
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_exec_log");
			log.set("data_copy_execution", executionId);
			// execution is null when the error happened before init loaded the record.
			log.set("data_copy_trigger", execution == null ? null : execution.get("data_copy_trigger"));
			log.set("data_copy_schema", execution == null ? null : execution.get("data_copy_schama"));
			log.set("server_id", NetUtil.getServerId());
			log.set("created_time", new Date());
			log.set("message", DataCopyTask.trim(s));
			// message holds the trimmed text, and message_tag keeps the full text only when it
			// exceeds MESSAGE_LENGTH; a null text gives state "S".
			log.set("message_tag", s != null && s.length() > DataCopyTask.MESSAGE_LENGTH ? s : null);
			log.set("state", s == null ? "S" : "F");

			OperationServiceHelper.executeOperate("save", "isc_data_copy_exec_log", new DynamicObject[] { log },
					OperateOption.create());
		} catch (Throwable err) {
			logger.warn("保存错误日志出错:", err);
		}
	}

	public boolean isRunning() {
		// Read once into a local so the null check and the call see the same runner even if
		// doDataCopy clears the field meanwhile.
		DataCopyRunner runner = this.runner;
		return runner == null ? false : runner.isRunning();
	}

	public DynamicObject getExecution() {
		if (execution == null) {
			execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
		}
		return execution;
	}

	public Counter getCounter() {
		DataCopyRunner runner = this.runner;
		return runner == null ? null : runner.getParam().getCounter();
	}

	private static Log logger = LogFactory.getLog(DataCopyTask.class);
	private Callback callback;

	private void execute() {
		// Submits a DataCopyTaskState task for this runner with delay 5 before the copy itself
		// runs.
		ScheduleManager.submit(new DataCopyTaskState(runner), 5);

		try {
			runner.run();
			DataCopyTask.setSuccess(runner.getParam(), callback);
		} catch (Throwable error) {
			// Failure handling also runs for cancellation, before the exception is rethrown.
			errorHandle(execution, callback, runner, error);
			if (error instanceof TaskCancelException) {
				throw error;
			}
		}
	}

	private void init() {
		if (runner == null) {
			execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
			state = execution.getString("state");
			number = execution.getString("number");
			callback = DataCopyTask.getCallback(execution);
			runner = new DataCopyRunner(execution);
			// first is derived from the record: execute_count of 0 or less, or missing, marks a
			// first run.
			first = D.i(execution.get("execute_count")) <= 0;
		}
	}

	private void errorHandle(DynamicObject execution, Callback callback, DataCopyRunner runner, Throwable error) {
		DataCopyTask.saveErrorLog(runner.getParam(), error, null, null);

		int count = D.i(execution.get("execute_count"));
		// Failure is final once retries are used up, on cancellation, or when D.isError says so;
		// e.g. retry count 3 and execute_count 3 gives 4 > 3, so the callback is notified.
		if (count + 1 > runner.getParam().getRetryCount() || error instanceof TaskCancelException || D.isError(error)) {
			DataCopyTask.setFailed(runner.getParam(), error, callback, true);
		} else {
			// A retryable failure is recorded without the callback, and the local state becomes
			// "F" so later transitions start from it.
			DataCopyTask.setFailed(runner.getParam(), error, null, false);
			this.state = "F";

			// The retry waits at least 30 seconds, whatever the configured interval.
			long offset = Math.max(getRetryInterval(), 1000 * 30);
			Timestamp scheduleTime = new Timestamp(System.currentTimeMillis() + offset);
			DataCopyTask.reschedule(execution, scheduleTime);
		}
	}

	private long getRetryInterval() {
		int[] retryIntervals = runner.getParam().getRetryIntervals();
		int length = retryIntervals.length;
		// Negative counts clamp to 0; counts past the array reuse its last entry, e.g. intervals
		// {1, 5} and count 3 give 5 minutes = 300000 ms.
		int count = Math.max(0, D.i(execution.get("execute_count")));

		if (count >= length) {
			// The jitter nextInt(30) - 15 adds -15 to 14 ms.
			return retryIntervals[length - 1] * 60 * 1000L + rnd.nextInt(30) - 15;
		}
		return retryIntervals[count] * 60 * 1000L + rnd.nextInt(30) - 15;
	}

	@Override
	public String toString() {
		// Before init loads the record, the execution id is shown instead of its number.
		return D.s(execution == null ? executionId : execution.get("number"));
	}
}
