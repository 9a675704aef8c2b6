/*
 * Tests the resource package export job and the resource backup push job against a local
 * GitlabServer. Seeding once adds four scripts: order references base, and ping and pong reference
 * each other in a cycle. Before each test, login points the gitlab domain and project id
 * properties at that server. Export failures are checked through the job description, and backups
 * through the files the server received. The stop method closes the server and clears the
 * properties once all tests are done.
 */
package kd.isc.iscb.platform.core.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.host.GitlabServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.job.Jobs;
import kd.isc.iscb.util.misc.Json;

class ResourceJobsTest {
	/**
	 * Shared by every test and started once in seed, so files pushed by one test remain visible to
	 * later ones.
	 */
	private static GitlabServer gitlab;

	@BeforeAll
	static void seed() throws Exception {
		gitlab = new GitlabServer();
		Example.login();
		Example.seed("{\"bos_objecttype\": [{\"id\": \"isc_apic_script\", \"number\": \"isc_apic_script\"}],"
				+ "\"isc_apic_script\": [{\"id\": 7001, \"number\": \"base\", \"name\": \"基础\"},"
				+ " {\"id\": 7002, \"number\": \"order\", \"name\": \"订单\", \"resources\": [{\"res_category\": \"isc_apic_script\", \"res_ref\": 7001}]},"
				+ " {\"id\": 7011, \"number\": \"ping\", \"resources\": [{\"res_category\": \"isc_apic_script\", \"res_ref\": 7012}]},"
				+ " {\"id\": 7012, \"number\": \"pong\", \"resources\": [{\"res_category\": \"isc_apic_script\", \"res_ref\": 7011}]}]}");
	}

	@AfterAll
	static void stop() {
		gitlab.close();
		System.clearProperty("isc_gitlab_domain");
		System.clearProperty("isc_gitlab_project_id");
	}

	@BeforeEach
	void login() {
		Example.login();
		System.setProperty("isc_gitlab_domain", gitlab.url());
		System.setProperty("isc_gitlab_project_id", "iscb/backup");
	}

	/**
	 * Seeds a package holding the given entries, then runs PACKAGES_EXPORT for it with bill id
	 * packagesId + 1. For example, 7101 gives bill 7102 and number EXP-7101, and the cycle test
	 * checks that bill 7102 was never saved.
	 */
	private static Job.Progress export(long packagesId, String entries) throws Exception {
		Example.seed("{\"isc_res_packages\": [{\"id\": " + packagesId + ", \"number\": \"P\", \"entryentity\": ["
				+ entries + "]}]}");
		return Jobs.run("PACKAGES_EXPORT", "export", "{\"packagesId\":" + packagesId + ",\"billId\":" + (packagesId + 1)
				+ ",\"number\":\"EXP-" + packagesId + "\"}");
	}

	/**
	 * Builds the JSON for one package entry, pointing at an isc_apic_script record by pk and
	 * number.
	 */
	private static String entry(long pk, String number) {
		return "{\"res_type\": \"isc_apic_script\", \"res_number\": \"" + number + "\", \"res_pk\": \"" + pk + "\"}";
	}

	@Test
	void referenceCycleIsReportedAndNoExportIsSaved() throws Exception {
		Job.Progress progress = export(7101, entry(7011, "ping"));

		assertEquals(JobState.FAILED, progress.getState());
		assertTrue(progress.getDescription().contains("循环引用"), progress.getDescription());
		assertTrue(progress.getDescription().contains("ping") && progress.getDescription().contains("pong"));
		assertFalse(QueryServiceHelper.exists("isc_res_packages_export", 7102L));
	}

	@Test
	void missingResourceIsNamedByItsPlaceInThePackage() throws Exception {
		// The second entry, 7999, is not among the seeded scripts, so the failure message names it
		// by its position in the package.
		Job.Progress progress = export(7111, entry(7002, "order") + "," + entry(7999, "gone"));

		assertEquals(JobState.FAILED, progress.getState());
		assertTrue(progress.getDescription().contains("解析第2个资源"), progress.getDescription());
	}

	@Test
	void backupPushesEachResourceToGitlabAndUpdatesItNextTime() throws Exception {
		Example.seed("{\"isc_res_backup_task\": [{\"id\": 7201, \"number\": \"BK-1\", \"billstatus\": \"A\","
				+ " \"entryentity\": [" + entry(7002, "order") + "]}]}");

		Job.Progress progress = Jobs.run("RESOURCE_BACKUP_PUSH", "push", "{\"taskId\":7201,\"remark\":\"first\"}");

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		DynamicObject task = BusinessDataServiceHelper.loadSingle(7201L, "isc_res_backup_task");
		assertEquals("C", task.getString("billstatus"));
		assertEquals("first", task.getString("remark"));
		assertTrue(task.getString("push_url").contains("Project:[iscb/backup] Branch:[master]"));
		// Pushed files are keyed as project, a colon, the resource type, a slash and the primary
		// key with a .dts suffix.
		Map<String, Object> file = gitlab.getFiles().get("iscb/backup:isc_apic_script/7002.dts");
		assertEquals("master", file.get("branch"));
		String[] lines = ((String) file.get("content")).split("\n");
		// The first content line holds script 7001, the base that order references.
		assertEquals(7001L, ((Number) Json.<Map<String, Object>>toObject(lines[0]).get("$id")).longValue());
		Map<String, Object> commit = Json.toObject((String) file.get("commit_message"));
		assertEquals("order", commit.get("number"));
		assertEquals("administrator", commit.get("author"));

		// A second push of the same task writes the same path again, and the commit message then
		// carries the new remark.
		assertEquals(JobState.COMPLETE, Jobs.run("RESOURCE_BACKUP_PUSH", "push", "{\"taskId\":7201,\"remark\":\"second\"}")
				.getState());
		assertEquals("second", Json.<Map<String, Object>>toObject((String) gitlab.getFiles()
				.get("iscb/backup:isc_apic_script/7002.dts").get("commit_message")).get("remark"));
	}

	@Test
	void failedBackupReturnsTheBillToDraft() throws Exception {
		Example.seed("{\"isc_res_backup_task\": [{\"id\": 7202, \"number\": \"BK-2\", \"billstatus\": \"A\","
				+ " \"entryentity\": [" + entry(7002, "order") + "]}]}");
		// Without a project id the push fails, and the task's bill status goes back to A.
		System.clearProperty("isc_gitlab_project_id");

		Job.Progress progress = Jobs.run("RESOURCE_BACKUP_PUSH", "push", "{\"taskId\":7202}");

		assertEquals(JobState.FAILED, progress.getState());
		assertTrue(progress.getDescription().contains("备份失败"), progress.getDescription());
		assertEquals("A", BusinessDataServiceHelper.loadSingle(7202L, "isc_res_backup_task").getString("billstatus"));
	}
}
