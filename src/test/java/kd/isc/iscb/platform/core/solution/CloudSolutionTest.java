/*
 * Tests the jobs and utilities that sync solutions with a resource center, using a local
 * ResourceCenterServer started fresh for each test and registered with the app key and secret.
 * Each test loads the server with solutions, categories, domains, whitelist entries or files, runs
 * a job or a SolutionSyncCloudUtil call, and then checks both the local records and the queries
 * and statistics the server recorded.
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.host.ResourceCenterServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.imp.SolutionSyncCloudUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.job.Jobs;
import kd.isc.iscb.util.except.IscBizException;

class CloudSolutionTest {
	/**
	 * A new server is created per test and closed after it, so the queries and statistics it
	 * records belong to one test only.
	 */
	private ResourceCenterServer cloud;

	@BeforeEach
	void start() throws Exception {
		Example.login();
		cloud = new ResourceCenterServer("app", "secret");
		cloud.setAsResourceCenter("app", "secret");
	}

	@AfterEach
	void stop() {
		cloud.close();
	}

	/**
	 * Builds a solution whose main resources are script 8101, which references script 8100, and
	 * schema 8201, with 8100 also listed as a referenced resource.
	 */
	private static Map<String, Object> solution(long id, String modifytime) {
		return JSON.parseObject("{\"id\": " + id + ", \"number\": \"S" + id + "\", \"name\": \"方案" + id + "\","
				+ " \"modifytime\": \"" + modifytime + "\","
				+ " \"main_resources\": [{\"main_res_type_id\": \"isc_apic_script\", \"main_res_pk\": \"8101\","
				+ "  \"main_res_content_tag\": \"{\\\"$entityname\\\":\\\"isc_apic_script\\\",\\\"id\\\":8101,"
				+ "\\\"number\\\":\\\"order\\\",\\\"resources\\\":[{\\\"res_category\\\":\\\"isc_apic_script\\\",\\\"res_ref_id\\\":8100}]}\"},"
				+ "  {\"main_res_type_id\": \"isc_metadata_schema\", \"main_res_pk\": \"8201\","
				+ "  \"main_res_content_tag\": \"{\\\"id\\\":8201,\\\"number\\\":\\\"bd_material\\\",\\\"type\\\":\\\"ENTITY\\\"}\"}],"
				+ " \"ref_resources\": [{\"ref_res_type_id\": \"isc_apic_script\", \"ref_res_pk\": \"8100\","
				+ "  \"ref_res_content_tag\": \"{\\\"$entityname\\\":\\\"isc_apic_script\\\",\\\"id\\\":8100,\\\"number\\\":\\\"base\\\"}\"}]}");
	}

	@Test
	void solutionsOfACloudQueryAreSavedWithTheirResourcesAndWhitelist() throws Exception {
		// Solution 8003 has a resource type the importer does not know, so subscribing to it
		// fails.
		Map<String, Object> unknown = JSON.parseObject("{\"id\": 8003, \"number\": \"S8003\", \"name\": \"方案8003\", \"ref_resources\": [],"
				+ " \"main_resources\": [{\"main_res_type_id\": \"isc_unknown\", \"main_res_pk\": \"8301\","
				+ " \"main_res_content_tag\": \"{\\\"$entityname\\\":\\\"isc_unknown\\\",\\\"id\\\":8301}\"}]}");
		cloud.getSolutions().addAll(Arrays.asList(unknown, solution(8001, "2026-02-01 10:00:00"), solution(8002, "2026-02-02 10:00:00")));
		cloud.getCategories().add(JSON.parseObject("{\"id\": 8301, \"number\": \"erp\", \"name\": \"ERP\"}"));
		cloud.getDomains().add(JSON.parseObject("{\"id\": 8401, \"number\": \"finance\", \"name\": \"财务\"}"));
		cloud.getWhiteList().add(JSON.parseObject("{\"id\": 8501, \"type\": \"isc_apic_script\", \"spk\": \"8101\", \"sign\": \"1\"}"));
		// A local 8002 with the same modify time as the cloud copy is skipped. The result is
		// therefore 8001 subscribed, 8003 failed and 8002 ignored, one each.
		Example.seed("{\"isc_solution_center_m\": [{\"id\": 8002, \"number\": \"S8002\", \"modifytime\": \"2026-02-02 10:00:00\"}]}");

		Job.Progress progress = Jobs.run("UPDATE_CLOUD_SOLUTION", "cloud",
				"kapi/v2/kdec/iscb/isc_solution_center/query_solution_list?id=8003&id=8001&id=8002");

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		assertEquals("订阅成功：1；订阅失败：1；忽略：1，本地方案和云端一致，不需要更新。", progress.getDescription());
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(8001L, "isc_solution_center_m");
		// Main resources keep the cloud's order, so index 1 is schema 8201.
		assertEquals("8201", saved.getDynamicObjectCollection("main_resources").get(1).getString("main_res_pk"));
		assertEquals("base", BusinessDataServiceHelper.loadSingle(8101L, "isc_apic_script")
				.getDynamicObjectCollection("resources").get(0).getDynamicObject("res_ref").getString("number"));
		assertEquals("bd_material", BusinessDataServiceHelper.loadSingle(8201L, "isc_metadata_schema").getString("number"));
		assertTrue(QueryServiceHelper.exists("isc_solution_category", 8301L));
		assertTrue(QueryServiceHelper.exists("isc_solution_domain", 8401L));
		assertTrue(QueryServiceHelper.exists("isc_white_list", 8501L));
		// The whitelist query asks only for the script ids 8101 and 8100, not for schema 8201.
		String whitelistQuery = cloud.getQueries().stream().filter(q -> q.contains("query_white_list")).findFirst().get();
		assertTrue(whitelistQuery.contains("id=8101") && whitelistQuery.contains("id=8100"), whitelistQuery);
		assertFalse(whitelistQuery.contains("8201"), whitelistQuery);
		Map<String, Object> download = cloud.getStatistics().get(0);
		assertEquals("downloadStatistics", download.get("command"));
		// Download statistics name only the solution that was subscribed, 8001.
		assertEquals(Arrays.asList(8001), download.get("ids"));
		assertEquals("iscb", download.get("tenantId"));
	}

	@Test
	void solutionListRefreshSavesHeadersAndTheirLogos() throws Exception {
		Map<String, Object> s = solution(8011, "2026-03-01 10:00:00");
		// The logo points at a file served by the cloud server, three bytes long.
		s.put("logo", cloud.url() + "/files/s8011.png");
		cloud.getSolutions().add(s);
		cloud.getFiles().put("s8011.png", new byte[] { 1, 2, 3 });

		Job.Progress progress = Jobs.run("UPDATE_CLOUD_SOLUTION", "list", "update_solution_list");

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(8011L, "isc_solution_center_m");
		// The logo is stored under /isc/solution/ plus the solution id and file name, and written
		// below target/files, where its size is 3.
		assertEquals("/isc/solution/8011/s8011.png", saved.getString("logo"));
		assertEquals(3, Files.size(Paths.get("target/files/isc/solution/8011/s8011.png")));
		// A list refresh saves only solution headers, so main resources stay empty.
		assertTrue(saved.getDynamicObjectCollection("main_resources").isEmpty());
		List<String> pages = cloud.getQueries();
		// The last query asks for page 2, so the refresh reads on past the first page.
		assertTrue(pages.get(pages.size() - 1).contains("pageNo=2"), pages.toString());
	}

	@Test
	void statisticsCommandsAreSignedAndTheirErrorsReported() throws Exception {
		// Import record 8601 points at solution 8001 through res_id, which is the id the deploy
		// statistics report.
		Example.seed("{\"isc_dts_imp\": [{\"id\": 8601, \"res_type\": \"解决方案(isc_solution_center_m)\", \"res_id\": 8001}]}");
		SolutionSyncCloudUtil.uploadSolutionDeployInfo(8601, 3, 1, 2, "C");
		Map<String, Object> deploy = cloud.getStatistics().get(0);
		assertEquals("deployStatistics", deploy.get("command"));
		assertEquals(8001, deploy.get("id"));
		assertEquals(3, deploy.get("successCount"));

		Map<String, Object> enjoy = new HashMap<String, Object>();
		enjoy.put("enjoyId", 1);
		SolutionSyncCloudUtil.uploadSolutionEnjoy(8001, enjoy);
		assertEquals(1, SolutionSyncCloudUtil.getEnjoyCount(8001).get("data"));
		assertTrue(SolutionSyncCloudUtil.getCurrentUserEnjoy(8001));
		assertTrue(SolutionSyncCloudUtil.checkCloudApi(8001));

		// An unknown command is rejected with an IscBizException.
		assertTrue(assertThrows(IscBizException.class, () -> SolutionSyncCloudUtil.uploadSolutionApi(new HashMap<>(), "unknown"))
				.getMessage().contains("云端API请求失败"));
		// Registering a wrong secret makes later calls fail with an authentication message.
		cloud.setAsResourceCenter("app", "wrong");
		assertTrue(assertThrows(IscBizException.class, () -> SolutionSyncCloudUtil.getEnjoyCount(8001))
				.getMessage().contains("认证信息不正确"));
	}
}
