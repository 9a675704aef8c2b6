/*
 * Caches the results of value conversion rules in the shared app cache named "ISCB" and, when a
 * rule asks for it, in rows of the isc_value_convert_cache entity. get tries the app cache first,
 * then the database row, and copies a database hit back into the app cache; save writes to
 * whichever stores the rule enables. get2 and save2 use a key that also carries the source and
 * target dblink ids, and they touch only the app cache. The public methods lock the class, so
 * reads and writes made through it run one at a time within a JVM.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ValueConversionCacheManage {

	private static final String FIELD_ID = "id";
	private static final String FIELD_TAR = "tar";
	private static final String FIELD_SRC = "src";
	private static final String FIELD_CONVERT_RULE = "convert_rule";

	private static final String ISC_VALUE_CONVERT_CACHE = "isc_value_convert_cache";
	private static final IAppCache cache = AppCache.get("ISCB");
	/**
	 * A null src returns null without any lookup; a miss in both stores also returns null, so
	 * callers cannot tell "not cached" from "no input".
	 */
	public static synchronized Object get(ValueConversionRule rule, Object src) {
		if (src == null) {
			return null;
		}

		if (rule.useRedisCache()) {
			// The value is read back as a String under a key such as "R1:A" for rule name "R1" and
			// src "A".
			Object tar = cache.get(getKey(rule, src), String.class);
			if (tar != null)
				return tar;
		}

		if (rule.useDbCache()) {
			Object tar = getDbCache(rule, src);
			if (tar != null) {
				// The database hit is written to the app cache even when useRedisCache is false
				// for this rule.
				putToRedisCache(getKey(rule, src), tar);

			
				return tar;
			}

		}
		return null;
	}

	/**
	 * Reads only the app cache under the dblink-qualified key; there is no database fallback here.
	 */
	public static synchronized Object get2(ValueConversionRule rule, Object src, long srcDblinkID, long tarDblinkID) {
		if (src == null) {
			return null;
		}

		if (rule.useRedisCache()) {
			Object tar = cache.get(getKey2(rule, src, srcDblinkID, tarDblinkID), String.class);
			if (tar != null)
				return tar;
		}
		return null;
	}

	/**
	 * A null src or tar stores nothing in either store, so null results are never cached through
	 * this method.
	 */
	public static synchronized void save(ValueConversionRule rule, Object src, Object tar) {
		if (src == null || tar == null) {
			return;
		}

		if (rule.useRedisCache()) {
			String key = getKey(rule, src);
			putToRedisCache(key, tar);
		}

		if (rule.useDbCache()) {
			saveDbCache(rule, src, tar);
		}
	}

	/**
	 * The key uses the config's "number" field, while get and save build it from rule.name(); only
	 * a key whose prefix matches that number is removed, and dblink-qualified keys from save2 are
	 * not touched.
	 */
	public static synchronized void clearRedisCache(DynamicObject rule, Object src) {
		String key = getKey(rule.getString("number"), src);

		cache.remove(key);
	}

	/**
	 * Plain concatenation, e.g. "R1" and "A" give "R1:A"; src is turned to text with its toString.
	 */
	public static String getKey(String ruleNumber, Object src) {
		return ruleNumber + ":" + src;
	}

	private static String getKey(ValueConversionRule rule, Object src) {
		return getKey(rule.name(), src);
	}

	public static synchronized void save2(ValueConversionRule rule, Object src, Object tar, long srcDblinkID,
			long tarDblinkID) {
		if (src == null || tar == null) {
			return;
		}

		if (rule.useRedisCache()) {
			String key = getKey2(rule, src, srcDblinkID, tarDblinkID);
			putToRedisCache(key, tar);
		}
	}

	/**
	 * For example "R1", "A", 10 and 20 give "R1:A:10:20", so the same source value read over
	 * different dblinks gets separate entries.
	 */
	public static String getKey2(String ruleNumber, Object src, long srcDblinkID, long tarDblinkID) {
		return ruleNumber + ":" + src + ":" + srcDblinkID + ":" + tarDblinkID;
	}

	private static String getKey2(ValueConversionRule rule, Object src, long srcDblinkID, long tarDblinkID) {
		return getKey2(rule.name(), src, srcDblinkID, tarDblinkID);
	}

	private static synchronized void putToRedisCache(String key, Object tar) {
		cache.remove(key);
		cache.put(key, tar);
	}

	private static Object getDbCache(ValueConversionRule rule, Object src) {
		DynamicObject object = getCacheDynamicObject(rule, src);
		return object == null ? null : object.get(FIELD_TAR);
	}

	/**
	 * Acts as an upsert: it updates the row found for this rule and src, or creates a new one.
	 */
	private static void saveDbCache(ValueConversionRule rule, Object src, Object tar) {
		DynamicObject object = getCacheDynamicObject(rule, src);
		if (object == null) {
			object = BusinessDataServiceHelper.newDynamicObject(ISC_VALUE_CONVERT_CACHE);
		} else {
			// The queried row holds only id and tar, so the full record is loaded by id before it
			// is changed and saved back.
			object = BusinessDataServiceHelper.loadSingle(object.get(FIELD_ID), ISC_VALUE_CONVERT_CACHE);
		}
		object.set(FIELD_CONVERT_RULE, rule.getRuleConfig());
		object.set(FIELD_SRC, src);
		object.set(FIELD_TAR, tar);
		SaveServiceHelper.save(new DynamicObject[] { object });
	}

	/**
	 * Matches on the rule config's primary key plus the source value, and reads back only id and
	 * tar.
	 */
	private static DynamicObject getCacheDynamicObject(ValueConversionRule rule, Object src) {
		DynamicObject ruleConfig = rule.getRuleConfig();
		QFilter filter = new QFilter(FIELD_CONVERT_RULE, "=", ruleConfig.getPkValue())
				.and(new QFilter(FIELD_SRC, "=", src));
		return QueryServiceHelper.queryOne(ISC_VALUE_CONVERT_CACHE, "id, tar", new QFilter[] { filter });
	}
}
