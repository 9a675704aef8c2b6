/*
 * Runs the data comparison job against seeded materials and a copy target, and checks the counts
 * it reports and writes back. Each comparison seeds an execution row that points at a comparison
 * definition, runs the DATA_COMP job through Jobs.run with the execution id, and reads the
 * progress description. The definitions differ in their source filter, in an optional ts_expr
 * judgement, and in whether compensation copies the rows it finds. Before each test the target is
 * reset so that N1 is current, N2 is stale and N3 is missing, so every test starts from the same
 * state.
 */
package kd.isc.iscb.platform.core.datacomp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.job.Jobs;

class DataCompTest {
	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// Materials N1 to N3 are compared through trigger TN, whose copy DCN maps weight to
		// weight. T4 carries the text 12.75 in modelnum, and DCT, reached through trigger TT,
		// copies that text into the decimal weight. CMP keeps modelnum A, B and C, CMP-TS keeps
		// numbers like N%, and CMP-T keeps number T4.
		Example.seed("{\"bd_material\": [{\"id\": 9801, \"number\": \"N1\", \"modelnum\": \"A\", \"weight\": 1},"
				+ " {\"id\": 9802, \"number\": \"N2\", \"modelnum\": \"B\", \"weight\": 2},"
				+ " {\"id\": 9803, \"number\": \"N3\", \"modelnum\": \"C\", \"weight\": 3},"
				+ " {\"id\": 9804, \"number\": \"T4\", \"modelnum\": \"12.75\"}],"
				+ "\"isc_metadata_schema\": [{\"id\": 9811, \"full_name\": \"bd_material\"}, {\"id\": 9812, \"full_name\": \"bd_material_copy\"}],"
				+ "\"isc_data_copy\": [{\"id\": 9821, \"number\": \"DCN\", \"source_schema\": 9811, \"target_schema\": 9812,"
				+ " \"mapping\": [{\"tar_column\": \"number\", \"src_column\": \"number\", \"is_key\": true},"
				+ "  {\"tar_column\": \"weight\", \"src_column\": \"weight\"}]},"
				+ " {\"id\": 9822, \"number\": \"DCT\", \"source_schema\": 9811, \"target_schema\": 9812,"
				+ " \"mapping\": [{\"tar_column\": \"number\", \"src_column\": \"number\", \"is_key\": true},"
				+ "  {\"tar_column\": \"weight\", \"src_column\": \"modelnum\"}]}],"
				+ "\"isc_data_copy_trigger\": [{\"id\": 9831, \"number\": \"TN\", \"data_copy\": 9821},"
				+ " {\"id\": 9832, \"number\": \"TT\", \"data_copy\": 9822}],"
				+ "\"isc_data_comp\": [{\"id\": 9841, \"number\": \"CMP\", \"data_copy_trigger\": 9831,"
				+ "  \"filters\": [{\"filter_column\": \"modelnum\", \"filter_compare\": \"in\", \"filter_value_fixed\": \"[\\\"A\\\",\\\"B\\\",\\\"C\\\"]\"}]},"
				+ " {\"id\": 9842, \"number\": \"CMP-TS\", \"data_copy_trigger\": 9831, \"ts_expr\": \"tar.weight >= src.weight\","
				+ "  \"filters\": [{\"filter_column\": \"number\", \"filter_compare\": \"like\", \"filter_value_fixed\": \"N%\"}]},"
				+ " {\"id\": 9843, \"number\": \"CMP-T\", \"data_copy_trigger\": 9832,"
				+ "  \"filters\": [{\"filter_column\": \"number\", \"filter_value_fixed\": \"T4\"}]}]}");
	}

	@BeforeEach
	void targets() throws Exception {
		Example.login();
		// Deleting N3 first makes it missing again, even after a compensating test has copied it.
		// The seed then gives N1 the source weight 1 and N2 the differing weight 5.
		ORM.create().delete("bd_material_copy", new QFilter[] { new QFilter("number", "=", "N3") });
		Example.seed("{\"bd_material_copy\": [{\"id\": 9851, \"number\": \"N1\", \"weight\": 1},"
				+ " {\"id\": 9852, \"number\": \"N2\", \"weight\": 5}]}");
	}

	/**
	 * Each call seeds its own isc_data_comp_exe row in state C, so every test uses a distinct
	 * execution id. The job receives that id as its parameter, and the returned progress is what
	 * the tests assert on.
	 */
	private static Job.Progress compare(long executionId, long comp, boolean compensate) throws Exception {
		Example.seed("{\"isc_data_comp_exe\": [{\"id\": " + executionId + ", \"number\": \"E" + executionId
				+ "\", \"state\": \"C\", \"data_comp\": " + comp + ", \"compensate\": " + compensate + "}]}");
		return Jobs.run("DATA_COMP", "compare", String.valueOf(executionId));
	}

	@Test
	void comparisonCountsMissingAndStaleTargetRows() throws Exception {
		// CMP keeps N1, N2 and N3. N3 has no target row, and N2's target weight 5 differs from the
		// source weight 2, which gives the counts 3, 1 and 1.
		Job.Progress progress = compare(9861, 9841, false);

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		assertEquals("源单行数：3; 目标单缺失行数：1; 目标单未更新行数：1", progress.getDescription().trim());
		DynamicObject execution = BusinessDataServiceHelper.loadSingle(9861L, "isc_data_comp_exe");
		// After the run the execution is in state S. success_count 2 equals the three source rows
		// minus the one missing row in this case.
		assertEquals("S", execution.getString("state"));
		assertEquals(1, execution.getInt("not_exist_count"));
		assertEquals(2, execution.getInt("success_count"));
	}

	@Test
	void judgementExpressionDecidesWhetherATargetIsUpToDate() throws Exception {
		// CMP-TS treats a target row as current when tar.weight >= src.weight. N2 passes because 5
		// >= 2, so only the missing N3 is counted.
		Job.Progress progress = compare(9862, 9842, false);

		assertEquals("源单行数：3; 目标单缺失行数：1; 目标单未更新行数：0", progress.getDescription().trim());
	}

	@Test
	void compensationCopiesTheMissingAndStaleRows() throws Exception {
		// Compensation copies N3 and N2, two rows, and its counts follow the comparison counts
		// after a CRLF. Afterwards N2's target weight is 2, and a plain comparison finds nothing
		// missing or stale.
		Job.Progress progress = compare(9863, 9841, true);

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		assertEquals("源单行数：3; 目标单缺失行数：1; 目标单未更新行数：1\r\n补偿行数：2; 补偿成功行数：2; 补偿失败行数：0",
				progress.getDescription());
		assertEquals(2, BusinessDataServiceHelper.loadSingle(9852L, "bd_material_copy").getInt("weight"));
		assertEquals("源单行数：3; 目标单缺失行数：0; 目标单未更新行数：0", compare(9864, 9841, false).getDescription().trim());
	}

	@Test
	void aTextCopiedToADecimalIsUpToDate() throws Exception {
		// T4 is missing at first and is copied by compensation. On the second run the decimal
		// weight in the target compares equal to the source text 12.75, so nothing is reported as
		// stale.
		assertEquals("源单行数：1; 目标单缺失行数：1; 目标单未更新行数：0\r\n补偿行数：1; 补偿成功行数：1; 补偿失败行数：0",
				compare(9865, 9843, true).getDescription());
		assertEquals("源单行数：1; 目标单缺失行数：0; 目标单未更新行数：0", compare(9866, 9843, false).getDescription().trim());
	}
}
