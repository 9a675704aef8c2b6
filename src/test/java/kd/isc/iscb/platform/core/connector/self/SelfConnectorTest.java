/*
 * Exercises the self connector, which works on the platform's own entities. EntityInfo describes
 * an entity and its related enums, base data and entries as schema maps. RetrieveData reads rows
 * through filter, order and requires maps. ExecutionData runs operations on records, ProxyUserUtil
 * resolves a user to a request context, and SelfEventPusher dispatches host events. seed() loads
 * one measure unit, six materials and three users once, and login() runs before each test. The
 * condition and sort helpers build the map shapes that RetrieveData reads.
 */
package kd.isc.iscb.platform.core.connector.self;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowHandler;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;

class SelfConnectorTest {

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		Example.seed("{\"bd_measureunits\": [{\"id\": 11, \"number\": \"kg\", \"name\": \"千克\"}],"
				+ "\"bd_material\": ["
				+ " {\"id\": 301, \"number\": \"M-001\", \"name\": \"钢板\", \"materialtype\": \"1\", \"baseunit\": 11,"
				+ "  \"billstatus\": \"C\", \"entryentity\": [{\"auxname\": \"厚度\", \"qty\": 2}, {\"auxname\": \"颜色\", \"qty\": 5}]},"
				+ " {\"id\": 302, \"number\": \"M-002\", \"name\": \"钢管\", \"materialtype\": \"1\", \"billstatus\": \"A\"},"
				+ " {\"id\": 303, \"number\": \"S-001\", \"name\": \"运费\", \"materialtype\": \"2\", \"billstatus\": \"A\"},"
				+ " {\"id\": 311, \"number\": \"X-011\", \"billstatus\": \"A\"}, {\"id\": 312, \"number\": \"X-012\", \"billstatus\": \"A\"},"
				+ " {\"id\": 313, \"number\": \"X-013\", \"billstatus\": \"C\"}],"
				+ "\"bos_user\": [{\"id\": 401, \"number\": \"u401\", \"name\": \"王五\", \"username\": \"wangwu\", \"phone\": \"13900000401\","
				+ "  \"usertype\": \"1\", \"entryentity\": [{\"ispartjob\": true, \"dpt\": 91}, {\"ispartjob\": false, \"dpt\": 92}]},"
				+ " {\"id\": 402, \"number\": \"same\", \"name\": \"甲\", \"username\": \"a402\"},"
				+ " {\"id\": 403, \"number\": \"b403\", \"name\": \"乙\", \"username\": \"same\"}]}");
	}

	@BeforeEach
	void login() {
		Example.login();
	}

	@Test
	@SuppressWarnings("unchecked")
	void entityIsDescribedAsMetaSchema() {
		// The entity description comes back as a plain map with table, title, properties, actions
		// and events.
		Map<String, Object> meta = EntityInfo.get("bd_material");

		assertEquals("T_BD_MATERIAL", meta.get("table_name"));
		assertEquals("物料", meta.get("title"));
		Map<String, Map<String, Object>> props = new HashMap<String, Map<String, Object>>();
		// Properties arrive as a list, so they are indexed by name for the lookups below.
		for (Map<String, Object> p : (List<Map<String, Object>>) meta.get("properties")) {
			props.put((String) p.get("name"), p);
		}
		assertEquals("ENUM", props.get("materialtype").get("data_type"));
		// An enum property's data_schema is the mur32 hash of its entity.property full name, while
		// base data and attachments point at an entity name.
		assertEquals(Hash.mur32("bd_material.materialtype"), props.get("materialtype").get("data_schema"));
		assertEquals("bd_measureunits", props.get("baseunit").get("data_schema"));
		assertEquals("ENTRIES", props.get("entryentity").get("data_type"));
		assertEquals("DECIMAL", props.get("weight").get("data_type"));
		assertEquals("bos_attachment", props.get("attachmentpanel").get("data_schema"));
		List<Map<String, Object>> actions = (List<Map<String, Object>>) meta.get("actions");
		// save, _INSERT and _UPDATE come first, then the entity's own operations in this order.
		assertEquals(Arrays.asList("save", "_INSERT", "_UPDATE", "submit", "unsubmit", "audit", "unaudit", "delete"),
				actions.stream().map(a -> a.get("name")).collect(java.util.stream.Collectors.toList()));
		assertEquals("保存(新增+修改)", actions.get(0).get("label"));
		// There are two fewer events than actions.
		assertEquals(actions.size() - 2, ((List<?>) meta.get("events")).size());

		// An entry's name is likewise the hash of its full name.
		assertEquals(Hash.mur32("bd_material.entryentity"), EntityInfo.get("bd_material.entryentity").get("name"));
		// An unknown entity gives a map carrying error_stack instead of throwing.
		assertNotNull(EntityInfo.get("no_such_entity").get("error_stack"));
	}

	@Test
	void relatedMetasListEnumsBaseDataAndEntries() {
		List<Pair<String, MetaType>> metas = EntityInfo.getRelatedMetas("bd_material");

		assertTrue(metas.contains(new Pair<String, MetaType>("bd_material", MetaType.ENTITY)));
		assertTrue(metas.contains(new Pair<String, MetaType>("bd_material.entryentity", MetaType.ENTITY)));
		assertTrue(metas.contains(new Pair<String, MetaType>("bd_material.materialtype", MetaType.ENUM)));
		// Related metas hold the entity, its entry, its enum and the base data it refers to, each
		// paired with a MetaType.
		assertTrue(metas.contains(new Pair<String, MetaType>("bd_measureunits", MetaType.ENTITY)));
		List<Map<String, Object>> infos = EntityInfo.getEntityInfoList("bd_material");
		assertEquals(metas.size(), infos.size());
		Map<String, Object> combo = infos.stream().filter(m -> "bd_material.materialtype".equals(m.get("full_name")))
				.findFirst().get();
		// The enum's description lists its items, 2 for materialtype.
		assertEquals(2, ((List<?>) combo.get("items")).size());
		// An unknown entry path throws, unlike EntityInfo.get for an unknown entity.
		assertThrows(IscBizException.class, () -> EntityInfo.getRelatedMetas("bd_material.nothing"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void rowsAreReadWithFiltersOrderAndRequires() {
		// A value of 1 requests a field. A nested map requests fields of a base data value or of
		// entry rows.
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		requires.put("number", 1);
		requires.put("name", 1);
		requires.put("baseunit", Collections.singletonMap("number", 1));
		requires.put("entryentity", Collections.singletonMap("qty", 1));
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		// filter_link joins each condition to the next, giving (materialtype = 1 OR number like
		// S-) AND id in [301, 302, 303]. 301 and 302 match by type and 303 by number, so 3 rows;
		// number desc gives S-001, M-002, M-001.
		filter.add(condition("(", "materialtype", "=", "1", "", "OR"));
		filter.add(condition("", "number", "like", "S-", ")", "AND"));
		filter.add(condition("", "id", "in", "[301, 302, 303]", "", "AND"));
		List<Map<String, String>> order = Collections.singletonList(sort("number", "desc"));

		ObjectReader<Map<String, Object>> reader = RetrieveData.get("bd_material", requires, filter, order);
		assertEquals(3, reader.getTotalCount());
		assertEquals("S-001", reader.read().get("number"));
		assertEquals("M-002", reader.read().get("number"));
		// The last row is M-001 (id 301), and a fourth read returns null.
		Map<String, Object> row = reader.read();
		assertNull(reader.read());
		reader.close();

		assertEquals(301L, row.get("id"));
		// A multilingual name is read as a map from locale to text.
		assertEquals(Collections.singletonMap("zh_CN", "钢板"), row.get("name"));
		assertEquals("kg", ((Map<String, Object>) row.get("baseunit")).get("number"));
		// Entry rows keep their seeded order, so the second row has qty 5.
		assertEquals(5, ((List<Map<String, Object>>) row.get("entryentity")).get(1).get("qty"));
	}

	@Test
	void entryFilterCountsEachRowOnce() {
		// Only 301 has entries, and both of its rows have qty above 1. The total of 1 shows the
		// two matching rows do not duplicate the material.
		List<Map<String, Object>> filter = Collections.singletonList(condition("", "entryentity.qty", ">", "1", "", "AND"));
		ObjectReader<Map<String, Object>> reader = RetrieveData.get("bd_material",
				new HashMap<String, Object>(Collections.singletonMap("number", 1)), filter, null);
		assertEquals(1, reader.getTotalCount());
		assertEquals("M-001", reader.read().get("number"));
		assertNull(reader.read());
	}

	@Test
	void filterRulesRejectBadInput() {
		Map<String, Object> requires = new HashMap<String, Object>();
		// A null value and an unknown operator are refused with IscBizException. A path through
		// modelnum.x throws IllegalArgumentException.
		assertThrows(IscBizException.class, () -> RetrieveData.get("bd_material", requires,
				Collections.singletonList(condition("", "number", "=", null, "", "AND")), null));
		assertThrows(IscBizException.class, () -> RetrieveData.get("bd_material", requires,
				Collections.singletonList(condition("", "number", "~", "x", "", "AND")), null));
		assertThrows(IllegalArgumentException.class, () -> RetrieveData.get("bd_material", requires,
				Collections.singletonList(condition("", "modelnum.x", "=", "x", "", "AND")), null));
		kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType("bd_material");
		// cast converts a string by the field's type: "2" for an entry qty gives Integer 2, and a
		// JSON list for base data gives Longs even from a quoted "12".
		assertEquals(2, RetrieveData.cast(type, "entryentity.qty", "2"));
		assertEquals(Arrays.asList(11L, 12L), RetrieveData.cast(type, "baseunit", "[11, \"12\"]"));
	}

	@Test
	void operationsRunPerRowAndMatchResultsToRows() {
		DynamicObject fresh = BusinessDataServiceHelper.newDynamicObject("bd_material");
		fresh.set("number", "M-010");
		// _INSERT saves the new record and returns its id; the record stays at status A.
		Object id = ExecutionData.execute("bd_material", fresh, "_INSERT", Collections.emptyMap());
		assertEquals("A", BusinessDataServiceHelper.loadSingle(id, "bd_material").getString("billstatus"));

		DynamicObject noNumber = BusinessDataServiceHelper.newDynamicObject("bd_material");
		noNumber.set("id", 399L);
		// batchExecute returns one Response per record in input order. 311 (status A) submits, and
		// the unsaved record with id 399 gets the operation's error text in its response instead
		// of an exception.
		List<Response> responses = ExecutionData.batchExecute("bd_material",
				Arrays.asList(BusinessDataServiceHelper.loadSingle(311L, "bd_material"), noNumber), SaveDataType.UPDATE, "submit");
		assertTrue(responses.get(0).isSuccess());
		assertEquals(SaveDataType.UPDATE, responses.get(0).getType());
		assertTrue(responses.get(1).getError().contains("只有暂存的单据才能提交"), responses.get(1).getError());

		// The single-record execute throws for a failed operation instead of returning an error.
		assertThrows(IscBizException.class, () -> ExecutionData.execute(noNumber, "save"));
		// 311 was submitted above, so audit succeeds and returns its id.
		assertEquals(311L, ExecutionData.execute(BusinessDataServiceHelper.loadSingle(311L, "bd_material"), "audit"));

		// Per-record results again: 312 (status A) is deleted, and audited 313 fails inside its
		// response, while the single delete of 313 throws.
		List<Response> deleted = ExecutionData.batchDelete("bd_material", Arrays.<Object>asList(312L, 313L));
		assertTrue(deleted.get(0).isSuccess());
		assertTrue(deleted.get(1).getError().contains("已审核的单据不能删除"), deleted.get(1).getError());
		assertThrows(IscBizException.class, () -> ExecutionData.delete("bd_material", 313L));
		assertFalse(kd.bos.servicehelper.QueryServiceHelper.exists("bd_material", 312L));
	}

	@Test
	void proxyUserIsFoundByIdNumberPhoneOrName() {
		RequestContext ctx = RequestContext.get();
		// The phone number finds user 401. The org is 92, the dpt of the entry whose ispartjob is
		// false, and the language passed in is kept.
		RequestContext byPhone = ProxyUserUtil.createRequestContext(ctx, "13900000401", Lang.en_US);
		assertEquals("401", byPhone.getUserId());
		assertEquals("王五", byPhone.getUserName());
		assertEquals(92L, byPhone.getOrgId());
		assertEquals(Lang.en_US, byPhone.getLang());
		assertEquals("iscb", byPhone.getAccountId());
		// The two-argument form finds the same user by username or by id.
		assertEquals("401", ProxyUserUtil.createRequestContext(ctx, "wangwu").getUserId());
		assertEquals("401", ProxyUserUtil.createRequestContext(ctx, "401").getUserId());

		// "same" is user 402's number and user 403's username, so the lookup matches two users and
		// throws. An unmatched name and an unknown id throw too.
		IscBizException many = assertThrows(IscBizException.class, () -> ProxyUserUtil.get("same"));
		assertTrue(many.getMessage().contains("多个"), many.getMessage());
		assertThrows(IscBizException.class, () -> ProxyUserUtil.get("nobody"));
		assertThrows(IscBizException.class, () -> ProxyUserUtil.get("999999"));
	}

	@Test
	void hostEventsAreDispatchedUnderTheBusinessUser() {
		Map<String, Object> row = new HashMap<String, Object>();
		// The key is spelled #UESR_ID, and the rows carry the business user.
		row.put("#UESR_ID", "401");
		row.put("#USER_NAME", "王五");
		List<Map<String, Object>> rows = Collections.singletonList(row);
		SelfEventPusher pusher = new SelfEventPusher();

		// With the data flow not ready, the data flow trigger throws UnsupportedOperationException
		// naming the missing starter. The data copy trigger with id 77 throws IscBizException.
		assertFalse(DataFlowHandler.isDataFlowReady());
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
				() -> pusher.push(null, "isc_hub", "iscx_data_flow_trigger", "77", rows));
		assertTrue(e.getMessage().contains("DataFlowEventStarterImpl"));
		assertThrows(IscBizException.class, () -> pusher.push(null, "isc_hub", "isc_data_copy_trigger", "77", rows));
		assertEquals("1", RequestContext.get().getUserId()); // the caller's context is restored
	}

	/**
	 * Builds one filter entry; filter_link joins it to the next entry, and the bracket strings
	 * group entries.
	 */
	private static Map<String, Object> condition(String left, String column, String compare, Object value, String right,
			String link) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("filter_left_bracket", left);
		map.put("filter_column", column);
		map.put("filter_compare", compare);
		map.put("filter_value", value);
		map.put("filter_right_bracket", right);
		map.put("filter_link", link);
		return map;
	}

	private static Map<String, String> sort(String field, String mode) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("sort_field", field);
		map.put("sort_mode", mode);
		return map;
	}
}
