/*
 * Tests the service flow engine and the APIs built on it, using flows seeded once from JSON
 * designs. The tests start flows synchronously, asynchronously and without an instance, and signal
 * or time out waiting nodes. They also terminate instances, hold distributed locks to force
 * retries or termination, run the cron jobs, and let the monitor interrupt a stalled instance.
 * Instance state is always read back from isc_sf_proc_inst, and waitFor polls it because many runs
 * finish on other jobs.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.api.ServiceFlowApiDispatcher;
import kd.isc.iscb.platform.core.api.ServiceFlowApiOutputDispatcher;
import kd.isc.iscb.platform.core.dc.ServiceFlowProcessInstMonitor;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.job.Jobs;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJobFactory;
import kd.isc.iscb.platform.core.sf.runtime.ProcessExecuteJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

class ServiceFlowTest {
	/**
	 * A node that calls script 6801 with the flow variable name and stores the script's output
	 * text in the flow variable text.
	 */
	private static final String HELLO = "{\"id\": \"n9\", \"type\": \"ApiFunction\", \"title\": \"问候\", \"api_type\": \"isc_apic_script\","
			+ " \"api_id\": 6801, \"inputs\": [{\"name\": \"name\", \"expr\": \"name\"}], \"outputs\": [{\"name\": \"text\", \"var\": \"text\"}]}";

	/**
	 * Builds one isc_service_flow record. The design is serialised to a JSON string so it can sit
	 * in script_tag as text.
	 */
	private static String flow(long id, String number, boolean released, String design) {
		return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + number + "\", \"enable\": true, \"is_released\": "
				+ released + ", \"script_tag\": " + JSON.toJSONString(design) + "}";
	}

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// Flows 6901 to 6908 cover a plain call, an event wait, a timer wait, a notice, a data
		// flow call, an unreleased draft, a pushed-data starter, and a flow with a data source on
		// link 6981. APIs 6951 to 6957 wrap these flows with logging, asynchronous, instance-free,
		// draft, disabled and data-source variants.
		Example.seed("{\"isc_apic_script\": [{\"id\": 6801, \"number\": \"hello\", \"enable\": \"1\", \"script_tag\": \"'Hi ' + name\","
				+ "  \"inputs\": [{\"input_field\": \"name\", \"input_data_type\": \"string\"}], \"outputs\": [{\"output_field\": \"text\"}]}],"
				+ "\"isc_service_flow\": ["
				+ flow(6901, "greet_flow", true, "{\"inputs\": [\"name\"], \"outputs\": [\"text\"], \"nodes\": [" + HELLO + "]}") + ","
				+ flow(6902, "wait_flow", true, "{\"inputs\": [\"name\"], \"outputs\": [\"text\", \"reply\"], \"nodes\": ["
						+ "{\"id\": \"w\", \"type\": \"EventWaiting\", \"event\": \"approved\", \"var_name\": \"reply\"}, " + HELLO + "]}") + ","
				+ flow(6903, "timer_flow", true, "{\"inputs\": [\"name\"], \"outputs\": [\"text\"], \"nodes\": ["
						+ "{\"id\": \"t\", \"type\": \"TimerWaiting\", \"seconds\": 1}, " + HELLO + "]}") + ","
				+ flow(6904, "notice_flow", true, "{\"inputs\": [\"no\", \"boss\"], \"nodes\": [{\"id\": \"m\", \"type\": \"NoticeSender\","
						+ " \"title\": \"通知\", \"target_system\": \"IERP\", \"notice_method\": \"message\", \"recipient\": \"管理员(1)\","
						+ " \"recipientvar_erp\": \"boss\", \"msg_title\": \"订单${no}\", \"msg_content\": \"已审核\"}]}") + ","
				+ flow(6905, "dataflow_flow", true, "{\"outputs\": [\"state\"], \"resources\": [{\"alias\": \"df\","
						+ " \"category\": \"iscx_resource\", \"id\": 6999, \"number\": \"df1\", \"name\": \"数据流\"}], \"nodes\": [{\"id\": \"d\","
						+ " \"type\": \"DataFlowInvoke\", \"title\": \"调用数据流\", \"state_var\": \"state/状态\", \"data_flow\": \"df/数据流\","
						+ " \"params\": []}]}") + ","
				+ flow(6906, "draft_flow", false, "{}") + ","
				+ flow(6907, "pushed_flow", true, "{\"inputs\": [\"order\"], \"nodes\": [{\"id\": \"s\", \"type\": \"EventStarter\","
						+ " \"var_name\": \"order\"}]}") + ","
				+ flow(6908, "erp_flow", true, "{\"inputs\": [\"name\"], \"outputs\": [\"text\"], \"resources\": [{\"alias\": \"erp\","
						+ " \"category\": \"isc_data_source\", \"id\": 6982}], \"nodes\": [" + HELLO + "]}") + "],"
				+ "\"isc_database_link\": [{\"id\": 6981, \"number\": \"erp\", \"database_type\": \"MyErp\", \"createtime\": \"2025-01-01 00:00:00\"}],"
				+ "\"isc_data_source\": [{\"id\": 6982, \"number\": \"erp_ds\", \"dblink\": 6981}],"
				+ "\"isc_apic_by_sf\": [{\"id\": 6951, \"number\": \"greet_api\", \"enable\": \"1\", \"record_log\": true, \"service_flow\": 6901},"
				+ " {\"id\": 6952, \"number\": \"greet_async\", \"enable\": \"1\", \"asyn\": true, \"service_flow\": 6901},"
				+ " {\"id\": 6953, \"number\": \"greet_now\", \"enable\": \"1\", \"no_proc_inst\": true, \"service_flow\": 6901},"
				+ " {\"id\": 6954, \"number\": \"draft_api\", \"enable\": \"1\", \"service_flow\": 6906},"
				+ " {\"id\": 6955, \"number\": \"off_api\", \"enable\": \"0\", \"service_flow\": 6901},"
				+ " {\"id\": 6956, \"number\": \"erp_api\", \"enable\": \"1\", \"service_flow\": 6908},"
				+ " {\"id\": 6957, \"number\": \"erp_now\", \"enable\": \"1\", \"no_proc_inst\": true, \"service_flow\": 6908}]}");
	}

	@BeforeEach
	void login() {
		Example.login();
	}

	private static Map<String, Object> name(String name) {
		Map<String, Object> data = new HashMap<>();
		data.put("name", name);
		return data;
	}

	/**
	 * Loads the instance again on each call, so it sees state changes made by other jobs.
	 */
	private static String state(long procInstId) {
		return BusinessDataServiceHelper.loadSingle(procInstId, "isc_sf_proc_inst").getString("state");
	}

	/**
	 * Polls up to 250 times at 20 ms, about five seconds, and returns the last state read whether
	 * or not it matched. The caller therefore still has to assert the value.
	 */
	private static String waitFor(long procInstId, String expected) throws InterruptedException {
		for (int i = 0; i < 250 && !expected.equals(state(procInstId)); i++) {
			Thread.sleep(20);
		}
		return state(procInstId);
	}

	@Test
	void aServiceFlowApiRunsTheFlowAndItsInstanceIsPolled() throws Exception {
		ApiResult sync = ServiceFlowApiDispatcher.handle("greet_api", null, name("Ann"));
		assertTrue(sync.getSuccess(), sync.getMessage());
		Map<?, ?> data = (Map<?, ?>) sync.getData();
		assertEquals("{text=Hi Ann}", data.get("output").toString());
		long id = (Long) data.get("id");
		assertEquals("Complete", state(id));
		// The output dispatcher looks the instance up by id and returns its state and output.
		Map<?, ?> polled = (Map<?, ?>) ServiceFlowApiOutputDispatcher.handle(JSON.parseObject("{\"id\": " + id + "}")).getData();
		assertEquals("Complete", polled.get("state"));
		assertEquals("{text=Hi Ann}", polled.get("output").toString());

		// The asynchronous API returns the instance id before the flow ends, so completion must be
		// polled.
		long asyncId = (Long) ((Map<?, ?>) ServiceFlowApiDispatcher.handle("greet_async", null, name("Bo")).getData()).get("id");
		assertEquals("Complete", waitFor(asyncId, "Complete"));
		assertEquals("{text=Hi Bo}", ServiceFlowHelper.getState(asyncId).get("output").toString());

		Map<?, ?> now = (Map<?, ?>) ServiceFlowApiDispatcher.handle("greet_now", null, name("Cy")).getData();
		// With no_proc_inst set, no instance is kept and the returned id is 0.
		assertEquals(0L, now.get("id"));
		assertEquals("{text=Hi Cy}", now.get("output").toString());
		assertNotNullRegistration();
	}

	/**
	 * Checks that an open API service numbered SFApiOutputDispatcher is registered.
	 */
	private static void assertNotNullRegistration() {
		assertTrue(QueryServiceHelper.exists("open_apiservice", new QFilter[] { new QFilter("number", "=", "SFApiOutputDispatcher") }));
	}

	@Test
	void unreleasedDisabledAndUnknownFlowApisAreRefused() {
		assertTrue(ServiceFlowApiDispatcher.handle("draft_api", null, name("x")).getMessage().contains("未发布"));
		assertTrue(ServiceFlowApiDispatcher.handle("off_api", null, name("x")).getMessage().contains("已禁用"));
		// An unknown API number throws, while a draft or disabled one returns a failed result with
		// a message.
		assertThrows(IscBizException.class, () -> ServiceFlowApiDispatcher.handle("missing", null, name("x")));
	}

	@Test
	void aFlowWithAChargedDataSourceIsRefusedWithAndWithoutAnInstance() {
		// Both the instance-keeping API and the instance-free API over flow 6908 must be refused
		// for lack of a licence.
		for (String api : new String[] { "erp_api", "erp_now" }) {
			ApiResult result = ServiceFlowApiDispatcher.handle(api, null, name("Jo"));
			assertFalse(result.getSuccess(), api);
			assertTrue(result.getMessage().contains("没有许可"), result.getMessage());
		}
	}

	@Test
	void aFlowWaitsForItsEventAndGoesOnWhenItComes() throws Exception {
		long id = ServiceFlowEngine.createAndStart(6902, new Object[] { "Di" });
		assertEquals("Waiting", waitFor(id, "Waiting"));
		ServiceFlowEngine.signal(id, "rejected", "no"); // not the event it waits for
		// Gives the engine time to act on the wrong event before checking that the instance is
		// still waiting.
		Thread.sleep(300);
		assertEquals("Waiting", state(id));
		ServiceFlowEngine.signal(id, "approved", "ok");
		assertEquals("Complete", waitFor(id, "Complete"));
		assertEquals("{text=Hi Di, reply=ok}", ServiceFlowHelper.getState(id).get("output").toString());
	}

	@Test
	void aFlowWaitsForItsTimerInAnotherJob() throws Exception {
		// The pair holds the instance id and the outputs; the outputs are null while the flow is
		// still waiting on its timer.
		Pair<Long, Object[]> started = ServiceFlowEngine.createAndExecute(6903, new Object[] { "Ed" }, new HashMap<>());
		assertNull(started.getValue()); // not finished: it waits
		assertEquals("Waiting", state(started.getKey()));
		assertEquals("Complete", waitFor(started.getKey(), "Complete"));
	}

	@Test
	void aTerminatedInstanceNoLongerRuns() throws Exception {
		long id = ServiceFlowEngine.createAndStart(6902, new Object[] { "Fi" });
		assertEquals("Waiting", waitFor(id, "Waiting"));
		assertTrue(AbstractProcessJobFactory.terminate(id));
		assertEquals("Terminated", state(id));
		// Terminating twice returns false the second time, since the instance is already
		// terminated.
		assertFalse(AbstractProcessJobFactory.terminate(id));
		// Neither re-running the execute job nor sending the awaited event moves a terminated
		// instance.
		new ProcessExecuteJob(id, "again", ProcessState.Terminated, false, 0).run();
		ServiceFlowEngine.signal(id, "approved", "ok");
		Thread.sleep(300);
		assertEquals("Terminated", state(id));
	}

	@Test
	void aStepWhosePushedDataIsBusyIsResubmitted() throws Exception {
		long id = ServiceFlowEngine.createAndStart(6907, new Object[] { JSON.parseObject("{\"id\": 6977}") });
		waitFor(id, "Complete");
		// Holding the pushed-data lock for order id 6978 makes the step for that order busy. The
		// job then leaves the instance in Created and schedules exactly one job owned by it to try
		// again.
		try (DLock lock = DLock.create("/isc/iscb/data_copy/pushed/6978")) {
			assertTrue(lock.tryLock());
			long busy = kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime.create(6907, new Object[] { JSON.parseObject("{\"id\": 6978}") });
			new ProcessExecuteJob(busy, "busy", ProcessState.Created, false, 0).run();
			assertEquals("Created", state(busy));
			assertEquals(1, JobEngine.getCreatedJobsWithOwnerId(busy).size());
		}
		assertEquals("Complete", state(id));
	}

	@Test
	void theNoticeNodeSendsAMessageToFixedAndVariableRecipients() {
		// Inputs no = SO-1 and boss = 7. The recipients are user 1, fixed in the design, and user
		// 7 from the boss variable, in either order.
		ServiceFlowEngine.executeWithoutProcInst(6904, new Object[] { "SO-1", 7 }, new HashMap<>());
		DynamicObject message = BusinessDataServiceHelper.loadSingle("msg_message", "id",
				new QFilter[] { new QFilter("title", "=", "订单SO-1") });
		assertTrue(message.getString("receivers").matches("\\[(1, 7|7, 1)\\]"), message.getString("receivers"));
		assertTrue(message.getString("content").startsWith("已审核\r\n"), message.getString("content"));
		assertTrue(message.getString("content").contains("notice_flow"));
		// released again: the next run uses the new design
		DynamicObject define = BusinessDataServiceHelper.loadSingle(6904L, "isc_service_flow");
		// Rewrites the message title template and saves it, so the next run must pick up the
		// changed design.
		define.set("script_tag", define.getString("script_tag").replace("订单${no}", "单据${no}"));
		SaveServiceHelper.update(define);
		ServiceFlowEngine.executeWithoutProcInst(6904, new Object[] { "SO-2", 7 }, new HashMap<>());
		assertTrue(QueryServiceHelper.exists("msg_message", new QFilter[] { new QFilter("title", "=", "单据SO-2") }));
	}

	@Test
	void aDataFlowNodeFailsWithoutTheDataFlowModule() {
		IscBizException e = assertThrows(IscBizException.class,
				() -> ServiceFlowEngine.createAndExecute(6905, new Object[0], new HashMap<>()));
		assertTrue(e.getMessage().contains("DataFlowEventStarterImpl"), e.getMessage());
		assertFalse(QueryServiceHelper.exists("isc_sf_proc_log", new QFilter[] { new QFilter("message", "like", "%被丢弃%") }));
		Map<String, Object> vars = new HashMap<>();
		// Evaluating the flow's resource alias df gives an object whose number, name and id come
		// from the resource declared in the design.
		vars.put("df", ServiceFlowParser.getResources(ServiceFlowParser.getFlow(6905)).get("df").eval(null));
		assertEquals("df1/数据流/6999", Script.compile("df.number + '/' + df.name + '/' + df.id").eval(vars));
	}

	@Test
	void cronJobsStartTheirFlowTriggerAndApiAndPlanTheirNextRun() throws Exception {
		// Expiry is one hour ahead, so the cron job plans a next run for the flow.
		long expire = System.currentTimeMillis() + 3600_000L;
		String param = "{\"id\": 6901, \"schedule\": \"0 0 * * * ?\", \"count\": 0, \"expire\": " + expire + "}";
		// The instance count before the run lets the later check prove that the cron job started a
		// new instance.
		int before = BusinessDataServiceHelper.load("isc_sf_proc_inst", "id", new QFilter[] { new QFilter("flow", "=", 6901L) }).length;
		Job.Progress progress = Jobs.run("FlowCronJob", "cron", param);
		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		assertTrue(JobEngine.getCreatedJobsWithOwnerId(6901).size() >= 1); // the next run
		Thread.sleep(300);
		assertTrue(BusinessDataServiceHelper.load("isc_sf_proc_inst", "id", new QFilter[] { new QFilter("flow", "=", 6901L) }).length > before);
		assertEquals(JobState.COMPLETE, Jobs.run("ApiCronJob", "cron", param.replace("6901", "6801")).getState());
		// Id 6802 is not among the seeded records, so the trigger cron job fails.
		assertEquals(JobState.FAILED, Jobs.run("TriggerCronJob", "cron", param.replace("6901", "6802")).getState());
		// expired: no next run; while another holds its lock: terminated
		assertEquals(JobState.COMPLETE, Jobs.run("FlowCronJob", "cron", param.replace("6901", "6904").replace(expire + "}", "0}")).getState());
		assertTrue(JobEngine.getCreatedJobsWithOwnerId(6904).isEmpty());
		// While this test holds the job lock for 6904, the cron run for 6904 ends as TERMINATED.
		try (DLock lock = DLock.create("/isc/iscb/job/6904")) {
			assertTrue(lock.tryLock());
			assertEquals(JobState.TERMINATED, Jobs.run("FlowCronJob", "cron", param.replace("6901", "6904")).getState());
		}
	}

	@Test
	void theMonitorInterruptsInstancesThatStoppedAnswering() throws Exception {
		// Creates an instance and forces it to Running with a modified time 30 minutes old, so the
		// monitor treats it as stalled.
		long id = kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime.create(6901, new Object[] { "Gu" });
		DynamicObject inst = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
		inst.set("state", "Running");
		inst.set("modified_time", new Timestamp(System.currentTimeMillis() - 30 * 60_000L));
		SaveServiceHelper.update(inst);
		// The monitor is started for the same account set on the current login.
		Example.login().setAccountId("monitor-acct");
		ServiceFlowProcessInstMonitor.start("monitor-acct");
		assertEquals("Interrupted", waitFor(id, "Interrupted"));
		assertTrue(QueryServiceHelper.exists("isc_sf_proc_log", new QFilter[] { new QFilter("proc_inst", "=", id) }));
		// After the interruption, the same flow still runs normally without an instance.
		assertArrayEquals(new Object[] { "Hi Hu" }, ServiceFlowEngine.executeWithoutProcInst(6901, new Object[] { "Hu" }, new HashMap<>()));
	}
}
