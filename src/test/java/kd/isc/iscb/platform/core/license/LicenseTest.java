/*
 * Tests licence counting and resource whitelists against a local McLicenseServer, whose URL is set
 * as mc.server.url before any test runs. seed empties the database link and MQ server tables and
 * seeds a fixed set of connections, MQ servers and resources, so the counts depend only on these
 * rows. Each test then logs in with account license-acct. The tests cover how IscLicenseUtil
 * groups connections and answers hasLicense, the PRO_ISCB gate, how IscWhiteListUtil hashes
 * resources and judges signatures, and the local and cloud whitelist import jobs.
 */
package kd.isc.iscb.platform.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.host.Example;
import kd.bos.host.McLicenseServer;
import kd.bos.host.ResourceCenterServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.Jobs;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.except.IscBizException;

class LicenseTest {
	private static McLicenseServer mc;

	@BeforeAll
	static void seed() throws Exception {
		mc = new McLicenseServer();
		System.setProperty("mc.server.url", mc.url() + "/");
		Example.login().setAccountId("license-acct");
		// the counts cover every connection: other tests' connections go first
		try (Connection cn = TX.getConnection("ISCB", true); Statement st = cn.createStatement()) {
			// Deletes every link and MQ server row, including those left by other tests, before
			// seeding; commit is called because the connection's changes are not otherwise kept.
			st.executeUpdate("DELETE FROM t_isc_database_link");
			st.executeUpdate("DELETE FROM t_isc_mq_server");
			cn.commit();
		}
		// Types 11 and 12 register two database_type values as connection types; links 101 to 105
		// then span free, charged and web API cases, and link 105 has no createtime.
		Example.seed("{\"isc_connection_type\": [{\"id\": 11, \"number\": \"CloudHub\"}, {\"id\": 12, \"number\": \"MyErp\"}],"
				+ "\"isc_database_link\": ["
				+ " {\"id\": 101, \"number\": \"self\", \"database_type\": \"self\", \"createtime\": \"2025-01-01 00:00:00\"},"
				+ " {\"id\": 102, \"number\": \"hub\", \"database_type\": \"CloudHub\", \"createtime\": \"2025-01-02 00:00:00\"},"
				+ " {\"id\": 103, \"number\": \"erp\", \"database_type\": \"MyErp\", \"createtime\": \"2025-01-03 00:00:00\"},"
				+ " {\"id\": 104, \"number\": \"ora\", \"database_type\": \"Oracle\", \"createtime\": \"2025-01-04 00:00:00\"},"
				+ " {\"id\": 105, \"number\": \"kdb\", \"database_type\": \"KDB\"}],"
				+ "\"isc_mq_server\": [{\"id\": 201, \"number\": \"rabbit\", \"type\": \"InternalRabbit\", \"createtime\": \"2025-01-01 00:00:00\"},"
				+ " {\"id\": 202, \"number\": \"kafka\", \"type\": \"Kafka\", \"createtime\": \"2025-01-01 00:00:00\"}],"
				+ "\"isc_apic_script\": [{\"id\": 2201, \"number\": \"order\", \"name\": \"订单\"}],"
				+ "\"iscx_resource\": [{\"id\": 2301, \"number\": \"epm_flow\", \"source_app\": \"epm\"}]}");
	}

	@AfterAll
	static void stop() {
		mc.close();
	}

	@BeforeEach
	void login() {
		Example.login().setAccountId("license-acct");
	}

	@Test
	void connectionsArePlacedInCategoriesAndOnlyFreeOnesAreValid() {
		// The cache is refreshed first so the counts reflect the rows seeded above.
		IscLicenseUtil.refreshCache();
		TenantInfo tenant = IscLicenseUtil.getTenantLicenseInfo();
		AccountInfo account = tenant.getAccount("license-acct");

		// With zero licences in total, no charged connection has a pool to draw from.
		assertEquals(0, tenant.getTotalLicenseCount());
		assertFalse(IscLicenseUtil.hasUnusedLicenseCount());
		// The five links split three to BIZ_DEDICATED and two to BIZ_WEBAPI, and only one of the
		// two MQ servers counts as free.
		assertEquals(3, account.getGroups().get(GroupCategory.BIZ_DEDICATED).getConnectionCount());
		assertEquals(2, account.getGroups().get(GroupCategory.BIZ_WEBAPI).getConnectionCount());
		assertEquals(1, account.getGroups().get(GroupCategory.MQ_SERVER).getFreeConnectionCount());

		assertTrue(IscLicenseUtil.hasLicense(101)); // self: free
		assertTrue(IscLicenseUtil.hasLicense(102)); // CloudHub: free web API
		assertTrue(IscLicenseUtil.hasLicense(105)); // KDB: free, no create time needed
		assertFalse(IscLicenseUtil.hasLicense(103)); // charged web API, empty pool
		assertFalse(IscLicenseUtil.hasLicense(104)); // Oracle: charged
		// MQ server 201 is the free one and is licensed, while 202 is refused.
		assertTrue(IscLicenseUtil.mqHasLicense(201));
		assertFalse(IscLicenseUtil.mqHasLicense(202));
		assertTrue(mc.getRequests().stream().anyMatch(r -> "iscb".equals(r.get("tenantId"))));
	}

	@Test
	void connectionLookupChecksTypeAndExistence() {
		// getLicense throws when the passed type differs from the link's stored database_type, and
		// returns a licence of that type when it matches.
		assertThrows(IscBizException.class, () -> IscLicenseUtil.getLicense(102, "hub", "hub", "MyErp"));
		assertEquals("CloudHub", IscLicenseUtil.getLicense(102, "hub", "hub", "CloudHub").getType());
		// Unknown ids and ids of the wrong kind throw IllegalArgumentException: 999 is not seeded,
		// and 101 is a database link rather than an MQ server.
		assertThrows(IllegalArgumentException.class, () -> IscLicenseUtil.hasLicense(999));
		assertThrows(IllegalArgumentException.class, () -> IscLicenseUtil.mqHasLicense(101));
	}

	@Test
	void proIscbGateNeedsAVersionSevenLicence() {
		// the refusing server answers a version 7 licence in integration mode with nothing licensed
		IscBizException e = assertThrows(IscBizException.class, IscLicenseUtil::check_PRO_ISCB_License);
		assertEquals("当前环境没有“集成管理（PRO_ISCB）”特性许可。", e.getMessage());
		// After the refused check, the cached tenant info shows main version 7 with iscb disabled.
		assertEquals(7, IscLicenseUtil.getTenantLicenseInfo().getLicenseMainVersion());
		assertFalse(IscLicenseUtil.getTenantLicenseInfo().iscbEnabled());
	}

	@Test
	void resourcesWithoutLicenceOrValidWhitelistHaveNoLicence() {
		DynamicObject api = BusinessDataServiceHelper.loadSingle(2201L, "isc_apic_script");
		assertFalse(IscLicenseUtil.resHasLicense(api)); // no whitelist item

		Map<String, String> info = IscWhiteListUtil.getWhiteListInfo(api);
		// A whitelist item with the resource's current hash but sign 123456789, which fails
		// verification; resHasLicense refuses it and stores INVALID on the item.
		whiteList(880001, "2201", info.get("fhash"), "123456789", "NORMAL");
		assertFalse(IscLicenseUtil.resHasLicense("isc_apic_script", 2201L));
		assertEquals("INVALID", BusinessDataServiceHelper.loadSingle(880001L, "isc_white_list").getString("state"));

		assertFalse(IscLicenseUtil.resHasLicense("iscx_resource", 2301L)); // the epm licence service refuses
	}

	@Test
	void whitelistSignedWithAnotherKeyIsInvalid() {
		java.math.BigInteger n = new java.math.BigInteger("3233"); // p=61, q=53
		String hash = "0A";
		// Signs the UTF-8 bytes of the hash, read as a positive integer, with modPow, then appends
		// ;PRO_ISCB to form the stored sign; getState must judge it INVALID.
		String sign = new java.math.BigInteger(1, hash.getBytes(StandardCharsets.UTF_8)).modPow(
				new java.math.BigInteger("2753"), n).toString();
		assertEquals("INVALID", IscWhiteListUtil.getState("isc_apic_script", 2201L, hash, sign + ";PRO_ISCB", null));
	}

	@Test
	void featureHashFollowsTheResource() {
		DynamicObject api = BusinessDataServiceHelper.loadSingle(2201L, "isc_apic_script");
		// getWhiteListInfo returns a map with fspk, fhash and fid, and two calls on unchanged data
		// give equal maps.
		Map<String, String> before = IscWhiteListUtil.getWhiteListInfo(api);
		assertEquals("2201", before.get("fspk"));
		assertEquals(before, IscWhiteListUtil.getWhiteListInfo(api));

		api.set("name", "订单2");
		// Changing name changes fhash but not fid, so the hash follows the resource's content
		// while fid stays fixed.
		assertNotEquals(before.get("fhash"), IscWhiteListUtil.getWhiteListInfo(api).get("fhash"));
		assertEquals(before.get("fid"), IscWhiteListUtil.getWhiteListInfo(api).get("fid"));
		// isc_service_flow is a type that whitelists are built for, while isc_job_mutex is
		// rejected with IllegalArgumentException.
		assertTrue(IscWhiteListUtil.isBuildWhitelistType("isc_service_flow"));
		assertThrows(IllegalArgumentException.class, () -> IscWhiteListUtil.getWhiteListInfo(
				BusinessDataServiceHelper.newDynamicObject("isc_job_mutex")));
	}

	@Test
	void whitelistRecordsAreRefreshedAndPreparedForImport() {
		whiteList(880002, "2201", "AA", "42", "NORMAL");
		// The first refresh of item 880002, which has the unverifiable sign 42, returns true, and
		// the repeat returns false.
		assertTrue(IscWhiteListUtil.refreshState(880002L));
		assertFalse(IscWhiteListUtil.refreshState(880002L));

		Map<String, Object> record = new HashMap<String, Object>();
		record.put("id", 880002L);
		// importPreCheckData fills the record in place, adding $entityname and $id taken from its
		// id.
		assertTrue(IscWhiteListUtil.importPreCheckData(record));
		assertEquals("isc_white_list", record.get("$entityname"));
		assertEquals(880002L, record.get("$id"));
	}

	@Test
	void localWhitelistIsImportedByItsJob() throws Exception {
		// Runs with an empty param; item 900002 is not seeded by this class, so it comes from the
		// job's own local whitelist data.
		Job.Progress progress = Jobs.run("IMPORT_WHITE_LIST_FROM_LOCAL", "whitelist", "");

		assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
		assertTrue(progress.getDescription().startsWith("总共3个白名单，成功导入3个"), progress.getDescription());
		DynamicObject item = BusinessDataServiceHelper.loadSingle(900002L, "isc_white_list");
		assertEquals("987654321;PRO_ISCB", item.getString("sign"));
		assertEquals("2202", item.getString("spk"));
	}

	@Test
	void cloudWhitelistIsImportedPageByPage() throws Exception {
		// A local resource center with an app key and secret; try-with-resources stops it when the
		// test ends.
		try (ResourceCenterServer cloud = new ResourceCenterServer("key", "secret")) {
			cloud.getWhiteList().add(JSON.parseObject("{\"id\":910001,\"type\":\"isc_apic_script\",\"spk\":\"2201\","
					+ "\"number\":\"C-1\",\"name\":\"云端白名单\",\"hash\":\"FF\",\"sign\":\"7\"}"));
			// Item 910002 points at resource 2299, which the job does not ask for, and it is not
			// saved.
			cloud.getWhiteList().add(JSON.parseObject("{\"id\":910002,\"type\":\"isc_apic_script\",\"spk\":\"2299\"}"));
			// Points the platform at this server with the same key and secret the server expects.
			cloud.setAsResourceCenter("key", "secret");
			Job.Progress progress = Jobs.run("UPDATE_CLOUD_WHITE_LIST", "cloud", "{\"resourceIdList\":[\"2201\"]}");

			assertEquals(JobState.COMPLETE, progress.getState(), progress.getDescription());
			List<String> queries = cloud.getQueries();
			// The first query asks for id 2201, and two queries in all show that the import reads
			// page by page.
			assertTrue(queries.get(0).contains("?id=2201&"), queries.get(0));
			assertEquals(2, queries.size());
			assertEquals("C-1", BusinessDataServiceHelper.loadSingle(910001L, "isc_white_list").getString("number"));
			assertFalse(QueryServiceHelper.exists("isc_white_list", 910002L));
		}
	}

	/**
	 * Saves a whitelist item of type isc_apic_script with hash, sign and state stored as given, so
	 * tests can set up invalid items directly.
	 */
	private static void whiteList(long id, String spk, String hash, String sign, String state) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_white_list");
		o.set("id", id);
		o.set("type", "isc_apic_script");
		o.set("spk", spk);
		o.set("hash", hash);
		o.set("sign", sign);
		o.set("state", state);
		SaveServiceHelper.save(new DynamicObject[] { o });
	}

}
