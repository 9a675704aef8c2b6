/*
 * Builds value conversion rules of each type from seeded records and runs them against this
 * system's own database. Seed stores data sources, materials and a copy table with their schemas,
 * a data copy and its trigger, a lookup table and ten rules. rule() loads a rule record and hands
 * it to the factory together with a connection for source and target. The tests check what each
 * rule type converts and when it gives null, how default values stand in for missing results, that
 * cached results outlast a change to the rule, and that a redirected rule copies a missing target
 * before answering.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.Example;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;

class ValueConversionTest {
	/** A Java conversion rule: upper case, none for text with digits. */
	public static class Upper implements Function<String, Object> {
		@Override
		public Object apply(String s) {
			// A digit anywhere gives null, so "a1" yields nothing while "abc" yields "ABC".
			return s.matches(".*\\d.*") ? null : s.toUpperCase();
		}
	}

	@BeforeAll
	static void seed() throws Exception {
		Example.login();
		// Material 9921 (V1) has a copy 9931 with the same number in bd_material_copy, and 9922
		// (V2) has none; the auto rules rely on this. Every rule reads and writes through data
		// source 9911.
		Example.seed("{\"isc_data_source\": [{\"id\": 9911, \"number\": \"DS1\", \"dblink\": 9901}, {\"id\": 9912, \"number\": \"DS2\", \"dblink\": 9902}],"
				+ "\"bd_material\": [{\"id\": 9921, \"number\": \"V1\", \"name\": \"阀门\"}, {\"id\": 9922, \"number\": \"V2\"}],"
				+ "\"bd_material_copy\": [{\"id\": 9931, \"number\": \"V1\"}],"
				+ "\"isc_metadata_schema\": [{\"id\": 9941, \"full_name\": \"bd_material\"}, {\"id\": 9942, \"full_name\": \"bd_material_copy\"}],"
				+ "\"isc_data_copy\": [{\"id\": 9951, \"number\": \"VC-DC\", \"source_schema\": 9941, \"target_schema\": 9942,"
				+ " \"mapping\": [{\"tar_column\": \"number\", \"src_column\": \"number\", \"is_key\": true}]}],"
				+ "\"isc_data_copy_trigger\": [{\"id\": 9952, \"number\": \"VC-T\", \"data_copy\": 9951}],"
				+ "\"isc_const_lookup_table\": [{\"id\": 9961, \"number\": \"T\", \"items\": [{\"key\": \"1\", \"value\": \"一\"}]}],"
				+ "\"isc_value_conver_rule\": ["
				+ rule(9971, "mapping", "\"mapping_results\": [{\"src_value\": \"a\", \"tar_value\": \"1\"}, {\"src_value\": \"b\", \"tar_value\": \"2\"}]")
				+ rule(9972, "auto", "\"source_data_schema\": 9941, \"target_data_schema\": 9942, \"match_field\": \"number\"")
				+ rule(9973, "sql", "\"sql\": \"SELECT fnumber FROM t_bd_material WHERE fid = CAST(? AS BIGINT)\"")
				+ rule(9974, "java", "\"java_class\": \"" + Upper.class.getName() + "\"")
				+ rule(9975, "tlb", "\"lookup_table\": 9961")
				+ rule(9976, "composite", "\"rules\": [{\"rule\": 9971}, {\"rule\": 9975}]")
				+ rule(9977, "script", "\"script\": \"value == 'x' ? null : value + '!'\"")
				+ rule(9978, "mapping", "\"db_cache\": true, \"redis_cache\": true, \"mapping_results\": [{\"src_value\": \"c\", \"tar_value\": \"3\"}]")
				+ rule(9979, "auto", "\"source_data_schema\": 9941, \"target_data_schema\": 9942, \"match_field\": \"number\","
						+ " \"data_copy_trigger\": 9952, \"redis_cache\": true")
				+ rule(9980, "mapping", "\"db_cache\": false").replaceAll(",$", "") + "]}");
	}

	private static String rule(long id, String type, String fields) {
		// One rule record as JSON, ending in a comma. Its number is R plus the id, e.g. R9978 for
		// 9978, and the cache keys checked below use that number.
		return "{\"id\": " + id + ", \"number\": \"R" + id + "\", \"name\": \"规则" + id + "\", \"rule_type\": \"" + type
				+ "\", \"source_data_source\": 9911, \"target_data_source\": 9911, " + fields + "},";
	}

	@BeforeEach
	void login() {
		Example.login();
	}

	/** A connection to this system's database as the connection of the link (a link record not saved). */
	private static ConnectionWrapper link(long id) {
		// The link record only carries the id. The connection is always this system's ISCB
		// database, so links 9901 and 9902 reach the same tables.
		DynamicObject config = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		config.set("id", id);
		return new JdbcConnectionWrapper(config, TX.getConnection("ISCB", true));
	}

	private static ValueConversionRule rule(long id) {
		return rule(id, 9901);
	}

	private static ValueConversionRule rule(long id, long dbLink) {
		// Source and target use the same link.
		return ValueConversionRuleFactory.getRule(BusinessDataServiceHelper.loadSingle(id, "isc_value_conver_rule"),
				link(dbLink), link(dbLink));
	}

	@Test
	void eachRuleTypeConvertsWhatItKnowsAndNothingElse() {
		// Each row holds a rule id, an input, the expected result and an input that must give
		// null. For example, 9976 chains 9971 and then 9975: a maps to 1, which looks up to 一; b
		// maps to 2, which the table lacks, so the result is null. 9972 maps 9921 to 9931 through
		// their shared number V1, while 9922 has no copy.
		String[][] cases = { { "9971", "a", "1", "z" }, { "9972", "9921", "9931", "9922" },
				{ "9973", "9922", "V2", "1" }, { "9974", "abc", "ABC", "a1" }, { "9975", "1", "一", "2" },
				{ "9976", "a", "一", "b" }, { "9977", "y", "y!", "x" } };
		for (String[] c : cases) {
			ValueConversionRule rule = rule(Long.parseLong(c[0]));
			// String.valueOf is used because some rules give values that are not strings, such as
			// the id 9931. The rule id serves as the failure message.
			assertEquals(c[2], String.valueOf(rule.cast(c[1])), c[0]);
			assertNull(rule.cast(c[3]), c[0]);
		}
		// The factory wraps rule 9971 in a proxy, and test() runs a rule from its id alone.
		assertTrue(rule(9971) instanceof ValueConversionRuleProxy);
		assertEquals("1", ValueConversionRuleFactory.test(9971, "a"));
	}

	@Test
	void defaultValuesApplyWhenTheRuleGivesNothing() {
		// Rule 9980 has no mapping results, so q converts to nothing and falls to the default
		// value handling.
		ValueConversionRule rule = rule(9980);
		DynamicObject cfg = rule.getRuleConfig();
		// A null input with no default gives an empty string.
		assertEquals("", ValueConversionRuleFactory.run(null, rule, null));
		// With no default, a value that does not convert fails with a message naming the target
		// field given by the supplier. getExTips gives the hint text.
		assertTrue(assertThrows(ValueConversionException.class, () -> ValueConversionRuleFactory.run(() -> "baseunit", rule, "q"))
				.getMessage().contains("目标系统字段（baseunit）"));
		assertTrue(ValueConversionRuleFactory.getExTips().startsWith("解决办法"));

		// #{null} gives "" and #{param} returns the input. #{zero_as_null} turns "0" into "" and
		// fails for "5". Other text is evaluated as an expression: 1 + 2 gives 3, and an
		// unparseable one fails.
		assertEquals("", ValueConversionRuleFactory.parseDefaultValue("q", "R", "r", "#{null}"));
		assertEquals("q", ValueConversionRuleFactory.parseDefaultValue("q", "R", "r", "#{param}"));
		assertEquals("", ValueConversionRuleFactory.parseDefaultValue("0", "R", "r", "#{zero_as_null}"));
		assertThrows(ValueConversionException.class, () -> ValueConversionRuleFactory.parseDefaultValue("5", "R", "r", "#{zero_as_null}"));
		assertEquals("3", String.valueOf(ValueConversionRuleFactory.parseDefaultValue("q", "R", "r", "1 + 2")));
		assertThrows(ValueConversionException.class, () -> ValueConversionRuleFactory.parseDefaultValue("q", "R", "r", "1 +"));

		// The default is set on the object from getRuleConfig without saving, and the next run
		// already uses it.
		cfg.set("default_value", "#{param}");
		assertEquals("q", ValueConversionRuleFactory.run(null, rule, "q"));
	}

	@Test
	void cachedConversionsAreReadFromTheAppCacheThenTheDatabase() {
		// Rule 9978 has both the database cache and the app cache switched on.
		ValueConversionRule rule = rule(9978);
		assertEquals("3", rule.cast("c"));
		// The first conversion leaves a row in isc_value_convert_cache keyed by the rule and the
		// source value.
		DynamicObject cached = QueryServiceHelper.queryOne("isc_value_convert_cache", "tar",
				new QFilter[] { new QFilter("convert_rule", "=", 9978L).and("src", "=", "c") });
		assertEquals("3", cached.getString("tar"));

		DynamicObject cfg = BusinessDataServiceHelper.loadSingle(9978L, "isc_value_conver_rule");
		cfg.getDynamicObjectCollection("mapping_results").get(0).set("tar_value", "4");
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { cfg });
		// The saved change of c to 4 is not seen, because the result still comes from a cache.
		assertEquals("3", rule.cast("c"));
		// Once the app cache entry is gone, the value comes from the database row and is put back
		// under R9978:c, the rule number plus the source value.
		ValueConversionCacheManage.clearRedisCache(cfg, "c");
		assertEquals("3", rule.cast("c")); // from the database cache
		assertEquals("3", AppCache.get("ISCB").get("R9978:c", String.class));
	}

	@Test
	void redirectedConversionCopiesTheMissingTargetFirst() {
		// Built with link 9902 for both source and target, the factory gives the second proxy
		// type.
		ValueConversionRule rule = rule(9979, 9902);
		assertTrue(rule instanceof ValueConversionRuleProxy2);

		// Material 9922 (V2) has no copy yet. The rule copies it into bd_material_copy and then
		// returns the new record's id.
		Object id = rule.cast("9922");

		DynamicObject copied = BusinessDataServiceHelper.loadSingle("bd_material_copy", "id",
				new QFilter[] { new QFilter("number", "=", "V2") });
		assertEquals(copied.getPkValue(), id);
		// The app cache key joins the rule number, the source value and the two link ids, 9902 and
		// 9902.
		assertEquals(String.valueOf(id), AppCache.get("ISCB").get("R9979:9922:9902:9902", String.class));
	}
}
