/*
 * Exercises the setter that the factory builds for the flex property auxpty of bd_material, using
 * seeded units, flex dimensions and materials. The first test writes the same dimension values to
 * two materials in different shapes and checks that both land on one record. It then reads that
 * record back as an id or as chosen values, sets it by id, and checks the errors for an unknown id
 * and an unknown field. The second test checks the schema that the setter reports. Both tests
 * share the one setter made in seed.
 */
package kd.isc.iscb.platform.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Example;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;

class FlexFieldTest {
	/**
	 * Shared by both tests. seed must run first, because it builds the setter from the auxpty
	 * property of bd_material.
	 */
	private static Setter flex;

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// Seeds one unit (7501, number box), two flex dimensions (color, and unit, which draws its
		// values from bd_measureunits) and two materials, 7521 and 7522, both on that unit.
		Example.seed("{\"bos_objecttype\": [{\"id\": \"bd_measureunits\", \"number\": \"bd_measureunits\"}],"
				+ "\"bd_measureunits\": [{\"id\": 7501, \"number\": \"box\", \"name\": \"箱\"}],"
				+ "\"bos_flex_property\": [{\"id\": 7511, \"flexfield\": \"color\", \"valuetype\": \"3\"},"
				+ " {\"id\": 7512, \"flexfield\": \"unit\", \"valuetype\": \"1\", \"valuesource\": \"bd_measureunits\"}],"
				+ "\"bd_material\": [{\"id\": 7521, \"number\": \"F1\", \"baseunit\": 7501}, {\"id\": 7522, \"number\": \"F2\", \"baseunit\": 7501}]}");
		flex = PropSetterFactory.createSetter(EntityMetadataCache.getDataEntityType("bd_material").getProperty("auxpty"));
	}

	/**
	 * Loads a fresh copy on each call, so the assertions see what was saved rather than the object
	 * the setter changed.
	 */
	private static DynamicObject material(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "bd_material");
	}

	@Test
	void flexValuesAreWrittenOnceAndReadBackAsIdOrValues() throws Exception {
		DynamicObject m1 = material(7521);
		// The unit is given by its number here, so the setter has to look it up to reach record
		// 7501.
		flex.setObjValue(m1, "auxpty", JSON.parseObject("{\"color\": \"红\", \"unit\": {\"number\": \"box\"}}"),
				new HashMap<String, Object>());
		SaveServiceHelper.save(new DynamicObject[] { m1 });
		DynamicObject m2 = material(7522);
		// Same values, but with the keys in the other order and the unit given by id. The check
		// below then holds only if the dimension is matched on its content, not on how it was
		// written.
		flex.setObjValue(m2, "auxpty", JSON.parseObject("{\"unit\": {\"id\": 7501}, \"color\": \"红\"}"),
				new HashMap<String, Object>());
		SaveServiceHelper.save(new DynamicObject[] { m2 });
		// Both saves point at one non-zero dimension record, so the second write reused the record
		// made by the first.
		long id = material(7521).getLong("auxpty_id");
		assertNotEquals(0, id);
		assertEquals(id, material(7522).getLong("auxpty_id"));

		Map<String, Object> byId = new HashMap<String, Object>();
		// A requirement of 1 for auxpty asks for the plain id of the dimension.
		flex.setMapValue(byId, new HashMap<String, Object>(Map.of("auxpty", 1)), "auxpty", material(7521));
		assertEquals(id, byId.get("auxpty"));
		Map<String, Object> values = new HashMap<String, Object>();
		// A nested requirement picks fields: color as stored, and only the name of the unit, read
		// through the reference.
		Map<String, Object> requires = JSON.parseObject("{\"auxpty\": {\"color\": 1, \"unit\": {\"name\": 1}}}");
		flex.setMapValue(values, requires, "auxpty", material(7522));
		assertEquals(JSON.parseObject("{\"color\": \"红\", \"unit\": {\"name\": \"箱\"}}"), values.get("auxpty"));

		DynamicObject withObj = material(7522);
		// With save_flex_with_obj the setter also sets the reference object, whose key is the
		// record that already exists.
		flex.setObjValue(withObj, "auxpty", JSON.parseObject("{\"color\": \"红\", \"unit\": {\"number\": \"box\"}}"),
				new HashMap<String, Object>(Map.of("save_flex_with_obj", true)));
		assertEquals(id, withObj.getDynamicObject("auxpty").getPkValue());

		DynamicObject other = material(7522);
		// A Long is taken as a dimension id and set as given when a record with that id exists.
		flex.setObjValue(other, "auxpty", id, new HashMap<String, Object>());
		assertEquals(id, other.getLong("auxpty_id"));
		// An id with no record fails with a message that names the id.
		assertTrue(assertThrows(IscBizException.class, () -> flex.setObjValue(other, "auxpty", 999L,
				new HashMap<String, Object>())).getMessage().contains("无法找到id为[999]的弹性域维度"));
		// A field that is not a flex dimension (size here) fails with a message that names it.
		assertTrue(assertThrows(IscBizException.class, () -> flex.setObjValue(other, "auxpty",
				JSON.parseObject("{\"size\": \"L\"}"), new HashMap<String, Object>())).getMessage().contains("size"));
	}

	@Test
	void flexPropertyIsDescribedAsAStructure() {
		Map<String, Object> schema = new HashMap<String, Object>();
		// The setter describes auxpty as a nullable STRUCT with a label.
		flex.setSchema(schema, "bd_material", "auxpty");
		assertEquals("STRUCT", schema.get("data_type"));
		assertEquals("辅助属性", schema.get("label"));
		assertEquals(true, schema.get("is_nullable"));
	}
}
