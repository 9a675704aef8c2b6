/*
 * Checks the content search job end to end. Resources of four types are seeded with the keyword
 * orderNo in script, header, filter or default-value fields. A search job is submitted and polled
 * until its state is final, and the stored result rows for creator 1 are then read back in
 * resource type and id order. Further checks cover the hit limit of a single search item and the
 * keyword that every search needs.
 */
package kd.isc.iscb.platform.core.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.host.Example;
import kd.isc.iscb.platform.core.content.job.ContentSearchJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

class ContentSearchTest {

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// Of the seeded rows, 6101, 6201 and 6301 contain orderNo, and 6101 contains it twice.
		// Rows 6102 and 6401 do not contain it. Only 6401 holds the text none, which the second
		// search below looks for.
		Example.seed("{\"isc_apic_webapi\": [{\"id\": 6101, \"number\": \"w1\", \"invoke_script_tag\": \"call(orderNo)\","
				+ " \"web_req_header\": [{\"req_h_param_value\": \"orderNo\"}]}, {\"id\": 6102, \"number\": \"w2\"}],"
				+ "\"isc_custom_function\": [{\"id\": 6201, \"number\": \"f1\", \"script_tag\": \"return orderNo;\"}],"
				+ "\"isc_data_comp\": [{\"id\": 6301, \"number\": \"c1\", \"filters\": [{\"filter_value_fixed\": \"orderNo>1\"}]}],"
				+ "\"isc_value_conver_rule\": [{\"id\": 6401, \"number\": \"v1\", \"default_value\": \"none\"}]}");
	}

	@Test
	void keywordSearchWritesOneResultPerMatchedResource() throws Exception {
		// The job is rebuilt through the factory's restore from a JSON parameter that holds the
		// keyword, and is then submitted. The returned id is what the progress is looked up by.
		long jobId = JobEngine.submit(ContentSearchJob.FACTORY.restore("search", "{\"keyword\":\"orderNo\"}"));
		Job.Progress progress = JobEngine.getProgress(jobId, false);
		// Polls every 20 ms for at most 300 rounds, about six seconds. It stops as soon as the
		// state is final; on a timeout the last progress falls through to the assertions.
		for (int i = 0; i < 300 && !progress.getState().isFinal(); i++) {
			Thread.sleep(20);
			progress = JobEngine.getProgress(jobId, false);
		}

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		// The description ends with the hit count, 3 here: 6101, 6201 and 6301.
		assertTrue(progress.getDescription().endsWith("命中3个。"), progress.getDescription());
		// Rows are sorted by fres_type and then fres_id, so isc_apic_webapi 6101 comes first and
		// isc_data_comp 6301 comes last, with isc_custom_function between them.
		List<DataRow> rows = results();
		assertEquals(3, rows.size());
		assertEquals("isc_apic_webapi", rows.get(0).get("fres_type"));
		assertEquals("6101", rows.get(0).get("fres_id"));
		// The two places where 6101 matched are joined, separated by a comma, into the one
		// location description of its single row: the header parameter first, then the script.
		assertEquals("请求头参数默认值,请求脚本", rows.get(0).get("flocation_desc"));
		assertEquals("isc_data_comp", rows.get(2).get("fres_type"));

		// waitForEnd only waits and never checks the final state, so the row count below is the
		// real check.
		waitForEnd(JobEngine.submit(ContentSearchJob.FACTORY.restore("search", "{\"keyword\":\"none\"}")));
		// Only 6401 matches none, so a single row shows that the three earlier rows are gone.
		assertEquals(1, results().size()); // the user's earlier results are replaced
	}

	@Test
	void tooManyHitsStopTheSearch() {
		// The item collects its locations directly. Forty locations are more than values()
		// accepts, and the error message names w1, the number of resource 6101.
		SearchItem item = new SearchItem(ResourceType.isc_apic_webapi, 6101L, "x");
		for (int i = 0; i < 40; i++) {
			item.addLocation(Collections.<String, Object>singletonMap("fieldName", "请求体参数默认值"));
		}
		IscBizException e = org.junit.jupiter.api.Assertions.assertThrows(IscBizException.class, item::values);
		assertTrue(e.getMessage().contains("w1"), e.getMessage());
	}

	@Test
	void searchNeedsAKeyword() {
		// A parameter with no keyword is rejected as soon as the job is restored, before anything
		// is submitted.
		org.junit.jupiter.api.Assertions.assertThrows(IscBizException.class,
				() -> ContentSearchJob.FACTORY.restore("search", "{}"));
	}

	private static void waitForEnd(long jobId) throws InterruptedException {
		// Uses the same bounds as the loop above, about six seconds, and returns silently when the
		// time runs out.
		for (int i = 0; i < 300 && !JobEngine.getProgress(jobId, false).getState().isFinal(); i++) {
			Thread.sleep(20);
		}
	}

	private static List<DataRow> results() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Filters on creator 1, bound as a BIGINT. The connection is closed in finally even
			// when the query throws.
			return DbUtil.executeList(cn, "SELECT * FROM t_isc_content_search_result WHERE fcreator=? ORDER BY fres_type, fres_id",
					Collections.<Object>singletonList(1L), Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
	}
}
