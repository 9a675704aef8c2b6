/*
 * Drives K3CloudBizAction against an in-process K3CloudServer. Its BD_Material form is exposed as
 * the materials map, so tests inspect stored records directly. start() must run first: it starts
 * the server, logs in, seeds schemas 7811 and 7812 for the form and its FEntity entry, and builds
 * the shared ctx from an unsaved link. act runs a list of actions on one row matched by FNumber.
 * The returned Response type tells INSERT, UPDATE, DELETE or NOP. Records outlive each test, so
 * every test uses its own material numbers.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.host.K3CloudServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.except.IscBizException;

class K3CloudBizActionTest {
	private static final String MATERIAL = "BD_Material";
	private static K3CloudServer k3;
	private static K3CloudProxyContext ctx;
	/**
	 * Records held by the server by FMATERIALID. A record fetched once shows later changes without
	 * a reload, as the update test relies on.
	 */
	private static Map<Object, Map<String, Object>> materials;

	@BeforeAll
	static void start() throws Exception {
		k3 = new K3CloudServer("acct1", "admin", "pw");
		materials = k3.addForm(MATERIAL, "FMATERIALID");
		Example.login();
		Example.seed("{"
				+ "\"isc_metadata_schema\": [{\"id\": 7811, \"full_name\": \"BD_Material\", \"data_source_link\": 7801, \"properties\": ["
				+ "  {\"prop_name\": \"FMATERIALID\", \"data_type\": \"INT\", \"is_primary_key\": true},"
				+ "  {\"prop_name\": \"FNumber\", \"data_type\": \"TEXT\"}, {\"prop_name\": \"FName\", \"data_type\": \"TEXT\"},"
				+ "  {\"prop_name\": \"FBaseUnitId\", \"data_type\": \"BASEDATA\"},"
				+ "  {\"prop_name\": \"FEntity\", \"data_type\": \"ENTRY\", \"data_schema\": \"7812\"}]},"
				+ " {\"id\": 7812, \"full_name\": \"BD_Material.FEntity\", \"properties\": ["
				+ "  {\"prop_name\": \"FEntryID\", \"data_type\": \"INT\", \"is_primary_key\": true}, {\"prop_name\": \"FQty\", \"data_type\": \"INT\"}]}]}");
		// Id 7801 equals data_source_link of schema 7811, which ties ctx to the seeded material
		// schema.
		ctx = new K3CloudProxyContext(link(7801, "k3", "pw"));
	}

	/** The link's record, not saved: the licence of saved links is counted elsewhere. */
	private static DynamicObject link(long id, String number, String password) {
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		link.set("id", id);
		link.set("number", number);
		link.set("server_url", k3.url());
		link.set("acct_id", "acct1");
		link.set("user", "admin");
		link.set("password", password);
		return link;
	}

	@AfterAll
	static void stop() {
		k3.close();
	}

	private static Map<String, List<String>> keys(String... fields) {
		// Maps "$" to the ordered candidate key fields used to match an incoming row to a stored
		// record.
		return Collections.singletonMap("$", Arrays.asList(fields));
	}

	private static Response act(Map<String, Object> data, String... actions) {
		// Every call passes a new empty map for the extra options and null as the last argument.
		return K3CloudBizAction.doBizAction(ctx, MATERIAL, data, keys("FNumber"), Arrays.asList(actions),
				new HashMap<String, Object>(), null);
	}

	private static Map<String, Object> material(String number, String name) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("FNumber", number);
		data.put("FName", name);
		return data;
	}

	@Test
	void upsertSavesAndSkipsSubmitAndAuditWhenAlreadyAudited() {
		Map<String, Object> data = material("M1", "螺丝");
		data.put("FBaseUnitId", "kg");
		data.put("FEntity", JSON.parseArray("[{\"FQty\": 2}, {\"FQty\": 3}]"));
		// The save action is named _SAVE here and save on the next call; both are accepted.
		Response inserted = act(data, "_SAVE", "Submit", "Audit");

		assertEquals(SaveDataType.INSERT, inserted.getType());
		Map<String, Object> record = materials.get(Long.valueOf(inserted.getId()));
		// C is the status after Save, Submit and Audit. Later tests show B after Submit alone and
		// D after UnAudit.
		assertEquals("C", record.get("FDocumentStatus"));
		// A base data value given as a plain string is stored as a map keyed by FNumber.
		assertEquals(Collections.singletonMap("FNumber", "kg"), record.get("FBaseUnitId"));
		assertEquals(2, ((List<?>) record.get("FEntity")).size());

		// The record is already audited, so Submit and Audit are skipped; the save still updates
		// the name and the status stays C.
		Response updated = act(material("M1", "螺丝钉"), "save", "Submit", "Audit");
		assertEquals(SaveDataType.UPDATE, updated.getType());
		assertEquals(inserted.getId(), updated.getId());
		assertEquals("螺丝钉", record.get("FName"));
		assertEquals("C", record.get("FDocumentStatus"));
	}

	@Test
	void insertAndUpdateOnlyActWhereTheyApply() {
		String id = act(material("M2", "螺母"), "save").getId();

		Map<String, Object> again = material("M2", "螺母2");
		// _INSERT on an existing number is a NOP and writes the reason into the input map under
		// $reason.
		assertEquals(SaveDataType.NOP, act(again, "_INSERT").getType());
		assertTrue(String.valueOf(again.get("$reason")).contains("已存在"));
		// _UPDATE on a number with no record is a NOP, while on an existing number it updates.
		assertEquals(SaveDataType.NOP, act(material("M9", "无"), "_UPDATE").getType());
		assertEquals(SaveDataType.UPDATE, act(material("M2", "螺母3"), "_UPDATE").getType());
		assertEquals("螺母3", materials.get(Long.valueOf(id)).get("FName"));
	}

	@Test
	void primaryKeyFindsTheRecordEvenWhenItIsNotTheFirstCandidateKey() {
		String id = act(material("M3", "垫片"), "save").getId();
		Map<String, Object> data = material("M3-renamed", "垫片2");
		// FNumber has changed, so matching by the first key finds nothing. The FMATERIALID value
		// still finds the record, and the save renames it.
		data.put("FMATERIALID", Long.valueOf(id));

		Response response = K3CloudBizAction.doBizAction(ctx, MATERIAL, data, keys("FNumber", "FMATERIALID"),
				Arrays.asList("save"), new HashMap<String, Object>(), null);

		assertEquals(id, response.getId());
		assertEquals("M3-renamed", materials.get(Long.valueOf(id)).get("FNumber"));
	}

	@Test
	void unauditThenDeleteAndDeletingWhatIsGoneIsANop() {
		String id = act(material("M4", "螺栓"), "save", "Submit", "Audit").getId();

		assertEquals(SaveDataType.UPDATE, act(material("M4", "螺栓"), "UnAudit").getType());
		assertEquals("D", materials.get(Long.valueOf(id)).get("FDocumentStatus"));
		assertEquals(SaveDataType.DELETE, act(material("M4", "螺栓"), "Delete").getType());
		assertNull(materials.get(Long.valueOf(id)));
		// Deleting a record that is already gone gives NOP rather than an error.
		assertEquals(SaveDataType.NOP, act(material("M4", "螺栓"), "Delete").getType());
	}

	@Test
	void singleOperationsAndMetadataHelpers() {
		String id = act(material("M5", "弹簧"), "save").getId();
		// doAction calls one service by its full name on a single id, and Submit moves the status
		// to B.
		K3CloudBizAction.doAction(ctx, MATERIAL, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Submit.common.kdsvc");
		assertEquals("B", materials.get(Long.valueOf(id)).get("FDocumentStatus"));
		// UnAudit on a record that is only submitted (status B) is refused with IscBizException.
		assertThrows(IscBizException.class, () -> K3CloudBizAction.doAction(ctx, MATERIAL, id,
				"Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UnAudit.common.kdsvc"));
		// An action outside the supported set throws UnsupportedOperationException rather than
		// being passed to the server.
		assertThrows(UnsupportedOperationException.class, () -> act(material("M5", "弹簧"), "Push"));

		assertEquals("FMATERIALID", K3CloudBizAction.getFieldKey(ctx, MATERIAL));
		// Schema 7812's key comes from its is_primary_key property. Its full name resolves to the
		// form name rather than BD_Material.FEntity.
		assertEquals("FEntryID", K3CloudBizAction.getPrimaryKeyBySchema(ctx, "7812"));
		assertEquals(MATERIAL, K3CloudBizAction.getFullNameBySchema(ctx, "7812"));
		assertEquals(100, K3CloudBizAction.getCreator(ctx));
	}

	@Test
	void wrongPasswordIsALoginError() {
		// A separate id and number are used so the login error message names k3bad.
		K3CloudProxyContext bad = new K3CloudProxyContext(link(7802, "k3bad", "wrong"));
		IscBizException e = assertThrows(IscBizException.class, () -> K3CloudBizAction.doBizAction(bad, MATERIAL,
				material("M6", "x"), keys("FNumber"), Arrays.asList("save"), new HashMap<String, Object>(), null));
		assertTrue(e.getMessage().contains("登录金蝶云·星空（k3bad）失败"), e.getMessage());
	}
}
