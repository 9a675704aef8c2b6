/*
 * Tests JobEngine against the ISCB database. Jobs are restored from registered factories,
 * submitted to run now or at a future Timestamp, and followed through JobEngine.getProgress and
 * the raw t_isc_job_inst row. Most tests use the TEST_WAIT job, whose JSON param sets run time,
 * owner and mutex, and waitFor polls until the wanted state. Others run real package export and
 * data compare jobs, and cover cancellation, reset of failed jobs, mutex limits and queue
 * position. The rest check that TaskManager refuses a task while it runs and that JobState guards
 * its transitions.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

class JobEngineTest {
	/**
	 * Static counter for owner ids, increased before use so each call of the owner test gets an id
	 * not used before in this run.
	 */
	private static long nextId = 7000;

	@BeforeEach
	void login() {
		Example.login();
	}

	/**
	 * Polls every 20 ms, up to 300 times (about 6 seconds), and returns as soon as the job reaches
	 * the given state; otherwise it fails with the last state seen, or null if no progress was
	 * found.
	 */
	static Job.Progress waitFor(long jobId, JobState state) throws InterruptedException {
		Job.Progress progress = null;
		for (int i = 0; i < 300; i++) {
			progress = JobEngine.getProgress(jobId, false);
			if (progress != null && progress.getState() == state) {
				return progress;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("job " + jobId + " is " + (progress == null ? null : progress.getState()));
	}

	/**
	 * Restores a TEST_WAIT job whose param is JSON with ms, owner and mutex; all zeros give a job
	 * that ends at once with no owner and no mutex.
	 */
	static Job waitJob(long ms, long owner, long mutex) {
		return JobEngine.getFactory("TEST_WAIT").restore("wait",
				"{\"ms\":" + ms + ",\"owner\":" + owner + ",\"mutex\":" + mutex + "}");
	}

	/**
	 * Reads the job's row by fid straight from t_isc_job_inst, so tests can check stored columns
	 * such as fstate and fremark_tag; the connection is closed in finally even when the query
	 * throws.
	 */
	static DataRow row(long jobId) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeRow(cn, "SELECT * FROM t_isc_job_inst WHERE fid=?",
					Collections.<Object>singletonList(jobId), Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * One hour ahead, far enough that a job scheduled for it stays CREATED for the whole test.
	 */
	static Timestamp inOneHour() {
		return new Timestamp(System.currentTimeMillis() + 3600_000L);
	}

	@Test
	void submittedJobRunsToCompletion() throws Exception {
		Example.seed("{\"bos_objecttype\": [{\"id\": \"isc_apic_script\", \"number\": \"isc_apic_script\"}],"
				+ "\"isc_apic_script\": [{\"id\": 2101, \"number\": \"base\", \"name\": \"基础\"},"
				+ " {\"id\": 2102, \"number\": \"order\", \"name\": \"订单\", \"resources\": [{\"res_category\": \"isc_apic_script\", \"res_ref\": 2101}]}],"
				+ "\"isc_res_packages\": [{\"id\": 3101, \"number\": \"P1\", \"entryentity\": [{\"res_type\":"
				+ " \"isc_apic_script\", \"res_number\": \"order\", \"res_pk\": \"2102\"}]}]}");
		// packagesId names the seeded package 3101, whose only entry is script 2102, which in turn
		// references 2101; billId 4101 is where the export result is checked.
		Job job = JobEngine.getFactory("PACKAGES_EXPORT").restore("export",
				"{\"packagesId\":3101,\"billId\":4101,\"number\":\"EXP-1\"}");

		long jobId = JobEngine.submit(job);
		Job.Progress progress = waitFor(jobId, JobState.COMPLETE);

		assertTrue(progress.getDescription().contains("EXP-1"));
		DataRow row = row(jobId);
		assertEquals("PACKAGES_EXPORT", row.get("ftype"));
		// fjob_owner holds the package id 3101, and fcreator the logged-in user 1.
		assertEquals(3101L, row.get("fjob_owner"));
		assertEquals(1L, row.get("fcreator"));
		assertNotNull(row.get("fend_time"));
		DynamicObject export = BusinessDataServiceHelper.loadSingle(4101L, "isc_res_packages_export");
		assertEquals(1, export.getDynamicObjectCollection("main_resources").size());
		// Script base is exported as a referenced resource although the package lists only order,
		// because order's resources point at it.
		assertEquals("base", export.getDynamicObjectCollection("ref_resources").get(0).getString("ref_res_number"));
	}

	@Test
	void failedJobKeepsRemarkAndStackAndCanBeReset() throws Exception {
		// The compare filter uses the operator ~, which the job rejects; execution 5101 starts in
		// state C.
		Example.seed("{\"isc_metadata_schema\": [{\"id\": 5104, \"full_name\": \"bd_material\"}],"
				+ "\"isc_data_copy\": [{\"id\": 5103, \"source_schema\": 5104, \"target_schema\": 5104}],"
				+ "\"isc_data_copy_trigger\": [{\"id\": 5102, \"data_copy\": 5103}],"
				+ "\"isc_data_comp\": [{\"id\": 5105, \"data_copy_trigger\": 5102, \"filters\": [{\"filter_column\": \"number\", \"filter_compare\": \"~\"}]}],"
				+ "\"isc_data_comp_exe\": [{\"id\": 5101, \"number\": \"DC-1\", \"state\": \"C\", \"data_comp\": 5105}]}");

		long jobId = JobEngine.submit(JobEngine.getFactory("DATA_COMP").restore("compare", "5101"));
		Job.Progress progress = waitFor(jobId, JobState.FAILED);

		// The failure message and the stack trace are both kept in the progress.
		assertTrue(progress.getDescription().contains("不支持的比较符"), progress.getDescription());
		assertTrue(progress.getStackTrace().contains("IscBizException"));
		// The job also moves the execution bill to state F and writes a compare log row for
		// execution 5101.
		assertEquals("F", BusinessDataServiceHelper.loadSingle(5101L, "isc_data_comp_exe").getString("state"));
		assertTrue(QueryServiceHelper.exists("isc_data_comp_log",
				new QFilter[] { new QFilter("execution", "=", 5101L) }));

		// Reset moves the FAILED job back to CREATED once; a second reset finds it no longer
		// failed and returns false.
		assertTrue(JobEngine.resetFailedJob(jobId));
		assertEquals("CREATED", row(jobId).get("fstate"));
		assertFalse(JobEngine.resetFailedJob(jobId));
	}

	@Test
	void queuedJobIsCancelled() throws Exception {
		// Scheduled an hour ahead so it is still CREATED when cancelled.
		long jobId = JobEngine.submit(waitJob(0, 0, 0), inOneHour());
		assertEquals(JobState.CREATED, JobEngine.getProgress(jobId, false).getState());

		JobEngine.cancel(jobId);

		assertEquals(JobState.TERMINATED, JobEngine.getProgress(jobId, false).getState());
	}

	@Test
	void runningJobReportsProgressAndIsCancelled() throws Exception {
		// Runs for 10 seconds, long enough to read progress and dump its stack before the cancel.
		long jobId = JobEngine.submit(waitJob(10_000, 0, 0));
		Job.Progress progress = waitFor(jobId, JobState.RUNNING);
		for (int i = 0; i < 300 && !progress.getDescription().startsWith("loop "); i++) {
			Thread.sleep(20); // the refresher reads the job's progress in its own period
			progress = JobEngine.getProgress(jobId, false);
		}
		assertTrue(progress.getDescription().startsWith("loop "), progress.getDescription());

		// dumpStackTrace stores the running thread's stack in fremark_tag, which therefore names
		// WaitJob.run.
		JobEngine.dumpStackTrace(jobId);
		assertTrue(((String) row(jobId).get("fremark_tag")).contains("WaitJob.run"));

		// WaitJob checks SignalManager's cancel signal about every 10 ms, which is how it ends
		// TERMINATED well before its 10 seconds.
		JobEngine.cancel(jobId);
		waitFor(jobId, JobState.TERMINATED);
	}

	@Test
	void queuedJobStartsImmediately() throws Exception {
		long jobId = JobEngine.submit(waitJob(0, 0, 0), inOneHour());

		// startImmediately runs the job ahead of its one-hour start time and returns true.
		assertTrue(JobEngine.startImmediately(jobId));

		waitFor(jobId, JobState.COMPLETE);
		// Once COMPLETE the job cannot be started again, so the call returns false.
		assertFalse(JobEngine.startImmediately(jobId));
	}

	@Test
	void aTaskIsNotAcceptedAgainWhileItRuns() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// A task that signals it has started and then blocks until released, keeping its id busy.
		Task task = new Task() {
			@Override
			public String getId() {
				return "busy";
			}

			@Override
			public void run() {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
		assertTrue(TaskManager.submit(task));
		started.await();
		// A second submit under the same id while the first still runs is refused.
		assertFalse(TaskManager.submit(task));
		// Releases the blocked task so no thread is left waiting after the test.
		release.countDown();
	}

	@Test
	void scheduledJobRunsWhenDue() throws Exception {
		// Due in 1.2 seconds: still CREATED right after submit, then picked up within waitFor's 6
		// second window.
		long jobId = JobEngine.submit(waitJob(0, 0, 0), new Timestamp(System.currentTimeMillis() + 1200));
		assertEquals("CREATED", row(jobId).get("fstate"));

		waitFor(jobId, JobState.COMPLETE);
	}

	@Test
	void jobsAreQueriedAndDroppedByOwner() throws Exception {
		long owner = ++nextId;
		// Both jobs share the owner and start an hour ahead, so neither runs during the checks.
		long[] jobIds = JobEngine.submit(new Job[] { waitJob(0, owner, 0), waitJob(0, owner, 0) }, inOneHour());
		assertEquals(2, jobIds.length);

		assertTrue(JobEngine.existsJobWithOwnerId(owner));
		// Neither job is running, so the running check is false while the plain existence check is
		// true.
		assertFalse(JobEngine.existsRunningJobWithOwnerId(owner));
		assertEquals(2, JobEngine.getCreatedJobsWithOwnerId(owner).size());
		assertEquals("TEST_WAIT", JobEngine.getJobsWithOwnerId(owner).get(0).getFactory().getType());

		// The drop succeeds because none of the owner's jobs runs, and afterwards no job of this
		// owner remains.
		assertTrue(JobEngine.dropNoRunningJobByOwnerId(owner));
		assertFalse(JobEngine.existsJobWithOwnerId(owner));
		assertTrue(JobEngine.getAllJobsWithOwnerId(owner).isEmpty());
	}

	@Test
	void jobTypesAreRegisteredOnce() throws Exception {
		assertNotNull(JobEngine.findFactory("TEST_WAIT")); // from iscb/job_factory.properties
		assertNull(JobEngine.findFactory("NO_SUCH_TYPE"));
		assertThrows(IllegalArgumentException.class, () -> JobEngine.getFactory("NO_SUCH_TYPE"));
		// A second factory for the already registered type TEST_WAIT is refused.
		assertThrows(IllegalArgumentException.class, () -> JobEngine.register(new TestJobs.WaitJobFactory()));

		// SyncMetaJob is registered and restorable, but running it with {} fails, and its
		// description names the job.
		long jobId = JobEngine.submit(JobEngine.getFactory("SyncMetaJob").restore("sync", "{}"));
		assertTrue(waitFor(jobId, JobState.FAILED).getDescription().contains("SyncMetaJob"));
	}

	@Test
	void mutexLimitsRunningJobsAndScope() throws Exception {
		// Mutex 61 allows one running job; mutex 62 also allows one but is scoped to a server name
		// this test does not run on.
		Example.seed("{\"isc_job_mutex\": [{\"id\": 61, \"number\": \"one\", \"max_threads\": 1},"
				+ " {\"id\": 62, \"number\": \"elsewhere\", \"max_threads\": 1, \"scope\": \"no-such-server\"}]}");

		long first = JobEngine.submit(waitJob(1000, 0, 61));
		waitFor(first, JobState.RUNNING);
		long second = JobEngine.submit(waitJob(0, 0, 61));
		// 150 ms after submit the second job is still READY, held back while the first runs for 1
		// second.
		Thread.sleep(150);
		assertEquals("READY", row(second).get("fstate"));
		// When the first job ends the mutex frees up and the second one completes.
		waitFor(second, JobState.COMPLETE);

		long remote = JobEngine.submit(waitJob(0, 0, 62));
		// A job under the remotely scoped mutex stays READY and its progress reports a waiting
		// state.
		Thread.sleep(300);
		assertEquals("READY", row(remote).get("fstate"));
		assertTrue(JobEngine.getProgress(remote, false).getState().isWaiting());
		assertTrue(JobEngine.startImmediately(remote)); // broadcast to the servers in scope
		Thread.sleep(100);
		// Even after startImmediately returns true, the job stays READY here, since this server is
		// outside the mutex's scope.
		assertEquals("READY", row(remote).get("fstate"));
	}

	@Test
	void waitingJobReportsItsQueuePosition() throws Exception {
		long[] busy = JobEngine.submit(new Job[] { waitJob(5000, 0, 0), waitJob(5000, 0, 0), waitJob(5000, 0, 0),
				waitJob(5000, 0, 0), waitJob(5000, 0, 0) }); // four threads run, one waits
		// Waits until the fourth busy job is running, so the fifth one is queued.
		for (int i = 0; i < 300 && JobEngine.getProgress(busy[3], false).getState() != JobState.RUNNING; i++) {
			Thread.sleep(20);
		}
		// Submitted behind the queued busy job, so its description reports how many jobs are ahead
		// of it.
		long last = JobEngine.submit(waitJob(0, 0, 0));

		String description = JobEngine.getProgress(last, false).getDescription();

		// The busy jobs are cancelled before the assertion so a failed check does not leave them
		// running for 5 seconds.
		for (long jobId : busy) {
			JobEngine.cancel(jobId);
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("前面还有 (\\d+) 个任务").matcher(description);
		// The count is parsed from the description with a regex and must be at least 2.
		assertTrue(m.find() && Integer.parseInt(m.group(1)) >= 2, description);
		waitFor(last, JobState.COMPLETE);
	}

	@Test
	void stateTransitionsAreRefusedOutOfOrder() throws Exception {
		long jobId = JobEngine.submit(waitJob(0, 0, 0), inOneHour());

		// setReady(false) passes from CREATED only once, a second call with false is refused, and
		// setReady(true) still succeeds on the ready job.
		assertTrue(JobState.setReady(jobId, false));
		assertFalse(JobState.setReady(jobId, false));
		assertTrue(JobState.setReady(jobId, true));
		assertTrue(JobState.setRunning(jobId));
		assertFalse(JobState.setRunning(jobId));
		// A running job can be neither cancelled nor reset, since it has not failed.
		assertFalse(JobState.tryCancel(jobId));
		assertFalse(JobState.resetFailedJob(jobId));
		// After completion, a late failure and any new readiness are refused, and the stored state
		// stays COMPLETE.
		JobState.setComplete(jobId, waitJob(0, 0, 0));
		assertFalse(JobState.setFailedOnRunning(jobId, new RuntimeException("late")));
		assertFalse(JobState.setReady(jobId, true));
		assertEquals("COMPLETE", row(jobId).get("fstate"));
	}
}
