/*
 * Wraps one data integration execution as a job. getParam serializes the constructor arguments to
 * JSON so that DataCopyJobFactory can rebuild the job later. run creates a DataCopyThread and runs
 * it on the calling thread. getRealtimeProgress reads that thread's counter, and the thread field
 * is volatile because progress is polled from other threads while run is active. getJobSummary
 * reloads the execution record, so it reports the persisted counts rather than the in-memory ones.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;

/**
 * 执行一次数据集成（执行结果 isc_data_copy_execution）的后台任务，标题为执行结果编码
 */
public class DataCopyJob implements Job {
	public static final JobFactory FACTORY = new DataCopyJobFactory();

	private final String number;
	private final boolean debug;
	private final long executionId;
	private final boolean first;
	private final long jobMutexId;
	private volatile DataCopyThread thread;

	public DataCopyJob(String number, boolean debug, long executionId, boolean first, long jobMutexId) {
		this.number = number;
		this.debug = debug;
		this.executionId = executionId;
		this.first = first;
		this.jobMutexId = jobMutexId;
	}

	@Override
	public String getParam() {
		// The key names id, first, debug and mutex must match the keys read in
		// DataCopyJobFactory.restore; LinkedHashMap keeps them in this order in the JSON text.
		Map<String, Object> param = new LinkedHashMap<String, Object>();
		param.put("id", executionId);
		param.put("first", first);
		param.put("debug", debug);
		param.put("mutex", jobMutexId);
		return Json.toString(param);
	}

	@Override
	public String getTitle() {
		return number;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getOwnerId() {
		return executionId;
	}

	@Override
	public long getMutex() {
		return jobMutexId;
	}

	@Override
	public void run() {
		// Only executionId and first reach the thread. The field is assigned before thread.run so
		// that progress polls can see the counter as soon as the copy starts.
		thread = new DataCopyThread(executionId, first);
		thread.run();
	}

	@Override
	public Progress getRealtimeProgress() {
		// Returns null before run has created the thread, or while the thread has no counter yet.
		Counter counter = thread == null ? null : thread.getCounter();
		// Math.max keeps the maximum at 1 or more, so a run with no rows still has a non-zero
		// scale. For example, total 0 gives Progress(1, 0, ...), and total 50 with 48 successes
		// and 2 failures gives Progress(50, 50, "<number> 48/2").
		return counter == null ? null
				: new Progress(Math.max(counter.getTotal(), 1), counter.getTotal(), number + " " + counter.getSuccess()
						+ "/" + counter.getFailed());
	}

	@Override
	public String getJobSummary() {
		// The summary is read from the stored execution record, so it shows what the last progress
		// save or final state update wrote.
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_copy_execution");
		return String.format(ResManager.loadKDString("数据集成执行结果（%1$s）：状态 %2$s，总行数 %3$s，成功 %4$s，失败 %5$s",
				"DataCopyJob_0", "isc-iscb-platform-core"), number, execution.getString("state"),
				execution.getInt("total_count"), execution.getInt("success_count"), execution.getInt("failed_count"));
	}
}
