/*
 * Drives data copy executions from triggers into the bd_material_copy target, and checks results,
 * execution logs, retries, locking and entry table reading. Executions are created through
 * DataCopyTask.create with a filter on number. Each one is run once as a DataCopyJob through
 * Jobs.run, then reloaded from isc_data_copy_execution to read its state and counts. DC1 maps the
 * key, name, weight and an entry table. DC2 maps number onto a target column named nothing and
 * allows one retry, and the tests expect each of its rows to fail. Notified records ends in a
 * static list shared by all tests.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.params.Callback;
import kd.isc.iscb.platform.core.dc.e.s.EntryTableDataDecorator;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.job.Jobs;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

class DataCopyTest {
	/** Notified when an execution ends: keeps the numbers and states it is told of. */
	public static class Notified implements Callback {
		/**
		 * A copy-on-write list in case the callback runs on a thread other than the test's.
		 * Entries pile up across tests and are never cleared, so assertions use contains rather
		 * than position or size.
		 */
		static final List<String> ENDS = new java.util.concurrent.CopyOnWriteArrayList<String>();

		public void onSuccess(DynamicObject execution) {
			// An entry is the execution number, a colon, and the state, for example a number
			// followed by :S.
			ENDS.add(execution.getString("number") + ":" + execution.getString("state"));
		}

		public void onFailure(DynamicObject execution, Throwable error) {
			// Failures add the error message as a third part, so a plain number:state check never
			// matches them.
			ENDS.add(execution.getString("number") + ":" + execution.getString("state") + ":" + error.getMessage());
		}
	}

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// M1 has two entry rows. DC1 reads them through entry key aux from t_bd_material_entry,
		// joined on fid and ordered by fseq, and maps aux.fauxname and aux.fqty onto
		// entryentity.auxname and entryentity.qty. DC1 has retry_count 0, while DC2 has one retry
		// with interval 0.
		Example.seed("{\"bd_material\": ["
				+ " {\"id\": 9001, \"number\": \"M1\", \"name\": \"螺丝\", \"weight\": 1.5,"
				+ "  \"entryentity\": [{\"auxname\": \"红\", \"qty\": 2}, {\"auxname\": \"蓝\", \"qty\": 3}]},"
				+ " {\"id\": 9002, \"number\": \"M2\", \"name\": \"螺母\", \"weight\": 0.5}],"
				+ "\"isc_metadata_schema\": [{\"id\": 9101, \"number\": \"bd_material\", \"full_name\": \"bd_material\"},"
				+ " {\"id\": 9102, \"number\": \"bd_material_copy\", \"full_name\": \"bd_material_copy\"}],"
				+ "\"isc_data_copy\": [{\"id\": 9201, \"number\": \"DC1\", \"name\": \"物料同步\", \"source_schema\": 9101,"
				+ " \"target_schema\": 9102, \"retry_count\": 0,"
				+ " \"mapping\": [{\"tar_column\": \"number\", \"src_column\": \"number\", \"is_key\": true},"
				+ "  {\"tar_column\": \"name\", \"src_column\": \"name\"}, {\"tar_column\": \"weight\", \"src_column\": \"weight\"},"
				+ "  {\"tar_column\": \"entryentity.auxname\", \"src_column\": \"aux.fauxname\"},"
				+ "  {\"tar_column\": \"entryentity.qty\", \"src_column\": \"aux.fqty\"}],"
				+ " \"entry_tables\": [{\"entry_key\": \"aux\", \"table_name\": \"t_bd_material_entry\", \"master_field\": \"fid\","
				+ "  \"order_by\": \"fseq\"}]},"
				+ " {\"id\": 9202, \"number\": \"DC2\", \"source_schema\": 9101, \"target_schema\": 9102, \"retry_count\": 1,"
				+ "  \"retry_intervals\": \"0\", \"mapping\": [{\"tar_column\": \"nothing\", \"src_column\": \"number\"}]}],"
				+ "\"isc_data_copy_trigger\": [{\"id\": 9301, \"number\": \"T1\", \"data_copy\": 9201},"
				+ " {\"id\": 9302, \"number\": \"T2\", \"data_copy\": 9202}]}");
	}

	@BeforeEach
	void login() {
		Example.login();
	}

	/** An execution of the trigger for the materials of the numbers (this test's materials when none are given). */
	static DynamicObject execution(long triggerId, String... numbers) {
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("filter_column", "number");
		filter.put("filter_compare", "in");
		// The filter is an in-list on number. An empty varargs array falls back to M1 and M2.
		filter.put("filter_value", Arrays.asList(numbers.length == 0 ? new String[] { "M1", "M2" } : numbers));
		Map<String, Object> data = new HashMap<String, Object>();
		// $is_filter and $filter_items carry the filter inside the data map handed to the task.
		data.put("$is_filter", true);
		data.put("$filter_items", Collections.singletonList(filter));
		// Creates the execution from the loaded trigger with the data map and InitType.AUTO_COM,
		// leaving the other arguments null.
		return DataCopyTask.create(BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger"), null, null,
				null, data, DataCopyTask.InitType.AUTO_COM, null, null);
	}

	static Job.Progress run(DynamicObject execution) throws InterruptedException {
		// Runs the execution once under job type DataCopyJob, named after the execution number.
		// Any retry the run queues stays queued and is not run by this call.
		return Jobs.run("DataCopyJob", execution.getString("number"), new DataCopyJob(execution.getString("number"),
				false, execution.getLong("id"), true, 0).getParam());
	}

	static DynamicObject reload(DynamicObject execution) {
		// Reloads by primary key so that the state and counts written by the job are seen, not
		// those of the object passed in.
		return BusinessDataServiceHelper.loadSingle(execution.getPkValue(), "isc_data_copy_execution");
	}

	@Test
	void executionCopiesTheMappedRowsWithTheirEntryTablesAndUpdatesByKey() throws Exception {
		// A target row for M1 already exists with an old name. M1 is therefore updated by its key
		// number and M2 is added, and the final count of two target rows shows that no duplicate
		// was inserted.
		Example.seed("{\"bd_material_copy\": [{\"id\": 9501, \"number\": \"M1\", \"name\": \"旧名称\"}]}");
		DynamicObject execution = execution(9301);
		// The callback class name is set and the execution saved before the run, so the stored
		// execution carries it when the job reads it.
		execution.set("callback", Notified.class.getName());
		kd.isc.iscb.platform.core.connector.eas.Util.save(execution);

		Job.Progress progress = run(execution);

		assertEquals(JobState.COMPLETE, progress.getState());
		// The description ends with state S, 2 rows in total, 2 succeeded and 0 failed.
		assertTrue(progress.getDescription().endsWith("状态 S，总行数 2，成功 2，失败 0"), progress.getDescription());

		DynamicObject done = reload(execution);
		assertEquals("S", done.getString("state"));
		assertEquals(2, done.getInt("success_count"));
		assertEquals(1, done.getInt("execute_count"));
		assertNotNull(done.get("end_time"));
		DynamicObject m1 = BusinessDataServiceHelper.loadSingle(9501L, "bd_material_copy");
		assertEquals("螺丝", m1.getString("name"));
		// Both entry rows arrive in fseq order: the second is 蓝 with quantity 3, as in the source.
		assertEquals(2, m1.getDynamicObjectCollection("entryentity").size());
		assertEquals("蓝", m1.getDynamicObjectCollection("entryentity").get(1).getString("auxname"));
		assertEquals(3, m1.getDynamicObjectCollection("entryentity").get(1).getInt("qty"));
		assertTrue(Notified.ENDS.contains(execution.getString("number") + ":S"), Notified.ENDS.toString());
		assertEquals(2, QueryServiceHelper.queryPrimaryKeys("bd_material_copy",
				new QFilter[] { new QFilter("number", "in", new Object[] { "M1", "M2" }) }, null, -1).size());
	}

	@Test
	void filteredExecutionCopiesOnlyTheFilteredRows() {
		// The filter on M2 alone leaves one row, and execute returns 1.
		assertEquals(1, DataCopyTask.execute(execution(9301, "M2")));
	}

	@Test
	void failedRowsAreLoggedAndRetriedUntilTheRetryCountIsSpent() throws Exception {
		DynamicObject execution = execution(9302);

		// On the first run both rows fail and the state is F. end_time stays null because a retry
		// is still left, and the error mentions 2 failed rows.
		run(execution);
		DynamicObject first = reload(execution);
		assertEquals("F", first.getString("state"));
		assertNull(first.get("end_time"));
		assertTrue(first.getString("error").contains("2行数据失败"), first.getString("error"));
		assertEquals(3, QueryServiceHelper.queryPrimaryKeys("isc_data_copy_exec_log",
				new QFilter[] { new QFilter("data_copy_execution", "=", execution.getPkValue()) }, null, -1).size());
		// The retry is a CREATED DataCopyJob owned by the execution id. It is scheduled at least
		// 20 seconds ahead even though retry_intervals is 0.
		DataRow retry = queuedJob(execution.getLong("id"));
		assertNotNull(retry);
		assertTrue(((java.sql.Timestamp) retry.get("fscheduled_time")).getTime() >= System.currentTimeMillis() + 20_000);

		Connection cn = TX.getConnection("ISCB", false);
		// Deleting the queued retry lets the test run the second attempt itself instead of waiting
		// for the schedule.
		DbUtil.executeUpdate(cn, "DELETE FROM t_isc_job_inst WHERE fid=" + retry.get("fid"));
		DbUtil.close(cn, true);
		// The second run uses up the single retry: execute_count becomes 2, end_time is set and no
		// further retry is queued. A new DC2 execution run through execute then throws.
		run(execution);
		DynamicObject last = reload(execution);
		assertEquals("F", last.getString("state"));
		assertEquals(2, last.getInt("execute_count"));
		assertNotNull(last.get("end_time"));
		assertNull(queuedJob(execution.getLong("id")));
		assertThrows(IscBizException.class, () -> DataCopyTask.execute(execution(9302)));
	}

	private static DataRow queuedJob(long executionId) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Returns the first CREATED DataCopyJob row owned by the execution, or null when none
			// is queued. The connection is closed in finally.
			List<DataRow> rows = DbUtil.executeList(cn, "SELECT fid, fscheduled_time FROM t_isc_job_inst WHERE"
					+ " ftype='DataCopyJob' AND fjob_owner=? AND fstate='CREATED'", Collections.<Object>singletonList(executionId),
					Collections.singletonList(java.sql.Types.BIGINT));
			return rows.isEmpty() ? null : rows.get(0);
		} finally {
			DbUtil.close(cn);
		}
	}

	@Test
	void executionLockedElsewhereWaitsAndIsRescheduled() throws Exception {
		DynamicObject execution = execution(9301);
		// The test holds the lock on the path built from the execution id while the run happens.
		// The run then leaves the execution in state W and queues a later attempt.
		// Try-with-resources releases the lock before the checks.
		try (DLock lock = DLock.create("/isc/iscb/data_copy/" + execution.getPkValue())) {
			assertTrue(lock.tryLock());
			run(execution);
		}
		assertEquals("W", reload(execution).getString("state"));
		assertNotNull(queuedJob(execution.getLong("id")));
	}

	@Test
	void entryTableReadChecksKeysAndSize() {
		DataCopyParam param = new DataCopyParam(execution(9301));
		EntryTableDataDecorator decorator = new EntryTableDataDecorator();
		// registerLine prepares DC1's entry table definition from the param before any row is
		// decorated.
		decorator.registerLine(param);

		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", 9001L);
		// The entry rows of id 9001 are read and put under the entry key aux in fseq order, with
		// their column names such as fauxname.
		decorator.decorate(row, param);
		assertEquals(2, ((List<?>) row.get("aux")).size());
		assertEquals("红", ((Map<?, ?>) ((List<?>) row.get("aux")).get(0)).get("fauxname"));

		// Decorating a row that already holds aux fails as a duplicate. A row without id fails
		// because no key value is given.
		assertTrue(assertThrows(IscBizException.class, () -> decorator.decorate(row, param)).getMessage().contains("重复"));
		assertTrue(assertThrows(IscBizException.class, () -> decorator.decorate(new HashMap<String, Object>(), param))
				.getMessage().contains("没有提供主键字段值"));
		// With ISC_ENTRY_QUERY_MAX_SIZE set to 10 the read fails with a message naming the
		// property. The property is cleared in finally so that later reads use the default.
		System.setProperty("ISC_ENTRY_QUERY_MAX_SIZE", "10");
		try {
			// aux is removed first so that the duplicate check does not fire before the size
			// check.
			row.remove("aux");
			assertTrue(assertThrows(IscBizException.class, () -> decorator.decorate(row, param)).getMessage()
					.contains("ISC_ENTRY_QUERY_MAX_SIZE"));
		} finally {
			System.clearProperty("ISC_ENTRY_QUERY_MAX_SIZE");
		}
		// The param still lists its source entry tables after the failed decorations.
		assertFalse(param.getSourceEntryTables().isEmpty());
	}
}
