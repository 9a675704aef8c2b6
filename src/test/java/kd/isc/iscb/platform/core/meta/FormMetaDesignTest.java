/*
 * Tests that build a form definition from a design object with FormMetaDefineUtil, save it through
 * FormMetaDesign, and read the saved runtime form back through MetadataDao. The checks cover field
 * types, table names, list columns and the unit relation. Before each test a user is logged in,
 * the business app the design points at is seeded, and the two system properties that saving
 * depends on are set. The clear method removes those properties after each test, so a test that
 * unsets them affects no other test. The design helper builds the input row by row, and byKey and
 * entityItems turn the design meta's item lists into maps keyed by item key, so fields can be
 * looked up by number.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Example;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefine;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefineUtil;
import kd.isc.iscb.platform.core.meta.build.FormMetaDesign;
import kd.isc.iscb.util.except.IscBizException;

class FormMetaDesignTest {
	@BeforeEach
	void allow() throws Exception {
		Example.login();
		// The app id seeded here, isc_app, is the bizapp that the design helper writes into every
		// design, so each save finds its app.
		Example.seed("{\"bos_devportal_bizapp\": [{\"id\": \"isc_app\", \"number\": \"isc\"}]}");
		System.setProperty("isc_create_meta_data", "true");
		System.setProperty("iscb.isv", "iscb");
	}

	@AfterEach
	void clear() {
		System.clearProperty("isc_create_meta_data");
		System.clearProperty("iscb.isv");
	}

	/**
	 * Builds an unsaved design object of type iscb_test_form_design. A null entityId describes a
	 * new form; passing a saved form id describes an update of that form. Rows become tree entries
	 * in the order given.
	 */
	private static DynamicObject design(String number, String name, String entityId, String... rows) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("iscb_test_form_design");
		o.set("number", number);
		o.set("name", name);
		o.set("bizapp", "isc_app");
		o.set("bizunit", "unit1");
		o.set("entityid", entityId);
		long id = 1;
		for (String row : rows) { // id|pid|number|desc|type|defvalue|info|inlist|insearch|required
			// The limit of -1 keeps trailing empty strings, so every row yields ten values and
			// v[9] is always present.
			String[] v = row.split("\\|", -1);
			DynamicObject r = o.getDynamicObjectCollection("treeentryentity").addNew();
			r.set("id", Long.valueOf(v[0]));
			r.set("pid", Long.valueOf(v[1]));
			r.set("field_number", v[2]);
			r.set("field_desc", v[3]);
			r.set("field_type", v[4]);
			r.set("field_defvalue", v[5]);
			r.set("field_info_tag", v[6]);
			// Only the text "1" turns a flag on; any other value, including an empty one, leaves
			// it off.
			r.set("show_inlist", "1".equals(v[7]));
			r.set("insearch", "1".equals(v[8]));
			r.set("isrequired", "1".equals(v[9]));
			// Seq counts up from 1 in row order, so the first row gets 1 and the ninth gets 9.
			r.set("seq", (int) id++);
			// Only entries rows get a table name. For example, form "orders" with entries field
			// "lines" gives "tk_orders_lines", which the first test reads back.
			r.set("table_field", "entries".equals(v[4]) ? "tk_" + number + "_" + v[2] : "");
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> byKey(Object items) {
		Map<String, Map<String, Object>> map = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> item : (List<Map<String, Object>>) items) {
			map.put(String.valueOf(item.get("key")), item);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Map<String, Object>> entityItems(Map<String, Object> meta) {
		return byKey(((Map<String, Object>) meta.get("entity")).get("items"));
	}

	/**
	 * Collects the column keys from the list meta of every BasedataFormAp among the form's
	 * top-level items.
	 */
	private static List<String> listKeys(FormMetadata form) {
		List<String> keys = new ArrayList<String>();
		for (ControlAp<?> ap : form.getItems()) {
			if (ap instanceof BasedataFormAp) {
				for (ControlAp<?> column : ((BasedataFormAp) ap).getListMeta().getItems()) {
					keys.add(column.getKey());
				}
			}
		}
		return keys;
	}

	/**
	 * Nine rows. Row 9 has pid 8, so sku sits inside the entries field "lines". Only name is
	 * required and searchable, and name and price are the two rows shown in the list.
	 */
	private static final String[] FIELDS = { "1|0|name|名称|varchar|无|{\"max_length\":100}|1|1|1", "2|0|qty|数量|int|5||0|0|0",
			"3|0|code|代码|long|7||0|0|0", "4|0|price|单价|decimal|3.5||1|0|0", "5|0|day|日期|time|2026-01-02||0|0|0",
			"6|0|state|状态|combo|A|{\"comb_setting\":\"{\\\"A\\\":\\\"暂存\\\",\\\"B\\\":\\\"已审\\\"}\"}|0|0|0",
			"7|0|enable|启用|checkbox|true||0|0|0", "8|0|lines|明细|entries|||0|0|0", "9|8|sku|物料|varchar|||0|0|0" };

	@Test
	void newFormAndEntityAreCreatedFromTheDesignAndCanBeReadBack() {
		FormMetaDefine define = FormMetaDefineUtil.newFormMetaDefine(design("orders", "订单中间表", null, FIELDS));
		assertEquals(2, define.getPanelList().size());

		// Passing null to save creates a new form, and the new form id comes back under "formid".
		Map<String, Object> result = new FormMetaDesign(define).save(null);

		assertEquals("success", result.get("status"));
		String formId = (String) result.get("formid");
		assertEquals("orders", MetadataDao.getNumberById(formId));
		FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		Map<String, Object> meta = form.buildDesignMeta("zh_CN");
		assertEquals("订单中间表", meta.get("name"));
		Map<String, Map<String, Object>> items = entityItems(meta);
		// The main entity is keyed by the form number and stored in table "tk_" plus that number.
		assertEquals("tk_orders", items.get("orders").get("tableName"));
		assertEquals("TextField", items.get("name").get("type"));
		assertEquals(100, items.get("name").get("maxLength"));
		assertEquals(true, items.get("name").get("mustInput"));
		assertEquals("IntegerField", items.get("qty").get("type"));
		assertEquals("BigIntField", items.get("code").get("type"));
		assertEquals("DecimalField", items.get("price").get("type"));
		assertEquals("3.5", String.valueOf(items.get("price").get("defValue")));
		assertEquals("DateTimeField", items.get("day").get("type"));
		assertEquals("ComboField", items.get("state").get("type"));
		assertEquals("CheckBoxField", items.get("enable").get("type"));
		// The entries field is keyed with an "_e" suffix, so "lines" becomes "lines_e", while its
		// child sku keeps its own number.
		assertEquals("EntryEntity", items.get("lines_e").get("type"));
		assertEquals("tk_orders_lines", items.get("lines_e").get("tableName"));
		assertEquals("TextField", items.get("sku").get("type"));
		assertTrue(byKey(meta.get("items")).containsKey("base_info_flex"));
		List<String> listKeys = listKeys(form);
		// Two list columns come from the rows with show_inlist set (name and price), and one
		// search column comes from the only row with insearch set (name).
		assertTrue(listKeys.stream().filter(k -> k.startsWith("isc_l")).count() == 2, listKeys.toString());
		assertTrue(listKeys.stream().filter(k -> k.startsWith("isc_s")).count() == 1, listKeys.toString());
		assertTrue(QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[] { new QFilter("form", "=", formId) }));
	}

	@Test
	void existingFormIsRenamedAndItsFieldsAndEntriesUpdated() {
		// The first save creates the form. The second save passes the same formId both as the
		// design's entityid and as the argument to save, which turns it into an update.
		String formId = (String) new FormMetaDesign(FormMetaDefineUtil.newFormMetaDefine(design("stock", "库存", null, FIELDS)))
				.save(null).get("formid");

		Map<String, Object> result = new FormMetaDesign(FormMetaDefineUtil.newFormMetaDefine(design("stock", "库存2", formId,
				"1|0|name|名称|varchar||{\"max_length\":200}|0|0|0", "10|0|memo|备注|varchar|||1|0|0"))).save(formId);

		assertTrue((Boolean) result.get("success"));
		Map<String, Object> meta = ((FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form)).buildDesignMeta("zh_CN");
		assertEquals("库存2", meta.get("name"));
		Map<String, Map<String, Object>> items = entityItems(meta);
		assertEquals(200, items.get("name").get("maxLength"));
		assertTrue(items.containsKey("memo"));
		// Fields missing from the new rows are dropped from the saved form: qty, the entries field
		// lines_e and its child sku.
		assertFalse(items.containsKey("qty"));
		assertFalse(items.containsKey("lines_e"));
		assertFalse(items.containsKey("sku"));
		assertNull(byKey(meta.get("items")).get("qty"));

		// Reusing the form id under a different number, stock2, is refused with KDBizException.
		assertThrows(KDBizException.class, () -> new FormMetaDesign(FormMetaDefineUtil.newFormMetaDefine(
				design("stock2", "改号", formId, FIELDS[0]))).save(formId));
		// refused by the designer (a key used twice): the saved form is as it was
		assertThrows(IscBizException.class, () -> new FormMetaDesign(FormMetaDefineUtil.newFormMetaDefine(design("stock", "库存3",
				formId, FIELDS[0], "11|0|stock|库存|varchar|||0|0|0"))).save(formId));
		assertEquals("库存2", ((FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form)).buildDesignMeta("zh_CN").get("name"));
	}

	@Test
	void designIsRefusedWithoutPermissionOrDeveloper() {
		FormMetaDefine define = FormMetaDefineUtil.newFormMetaDefine(design("nope", "不允许", null, FIELDS[0]));
		// The developer check is hit first while the create property is still set. Clearing the
		// create property afterwards is what turns hasPermission false and brings up the second
		// message.
		System.clearProperty("iscb.isv");
		assertTrue(assertThrows(KDBizException.class, () -> new FormMetaDesign(define).save(null)).getMessage()
				.contains("未注册开发商"));
		System.clearProperty("isc_create_meta_data");
		assertFalse(FormMetaDefineUtil.hasPermission());
		assertTrue(assertThrows(KDBizException.class, () -> new FormMetaDesign(define).save(null)).getMessage()
				.contains("不允许生成中间表"));
	}
}
