/*
 * Computes and stores the licence state of whitelist entries that cover integration resources.
 * getState verifies an entry's signature over its feature hash and loads the live resource when
 * none is given. It then rebuilds the hash through getWhiteListInfo and, when licence groups are
 * attached, asks the licence service whether any group is licensed. getWhiteListInfo picks a
 * builder by entity name; each builder starts with getBasics, appends type-specific fields to a
 * shared feature buffer and a readable description, and ends with setFeatureHash. refreshState and
 * the import helpers reuse getState and write changed states back with a batched SQL update.
 */
package kd.isc.iscb.platform.core.license;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.Rsa;
import kd.isc.iscb.util.script.encoding.Murmur;

public class IscWhiteListUtil {
	/**
	 * Key passed to Rsa.decrypt in getState to recover the signed hash; stored sign values only
	 * verify against this exact value.
	 */
	public static final String pk = "8279870512416623814331406854743365863417800100708630777184060680516456074384236519194164444309831899126368055389363566528516619305791116595413197898720351,65537";
	private static DataFlowInfoGetter DFG;
	static {
		// Resolved by class name once, at class load. If creation throws anything, a fallback is
		// installed whose collect throws IscBizException wrapping that cause, so only
		// iscx_resource entries fail while other types keep working.
		try {
			DFG = (DataFlowInfoGetter)ReflectionUtil.newInstance("kd.isc.iscx.platform.core.res.runtime.util.DataFlowInfoGetterImpl");
		} catch (Throwable e) {
			DFG = new DataFlowInfoGetter() {
				@Override
				public void collect(DynamicObject res, StringBuilder feature, StringBuilder description) {
					throw new IscBizException("ISCX not deployed.", e);
				}
			};
		}
	}
	
	/**
	 * 巡检白名单的状态
	 * @param type 白名单类型
	 * @param id 白名单原始ID
	 * @param hash 白名单主体特征hash
	 * @param sign 白名单主体特征签名
	 * @param res 原始资源单据
	 * @return 白名单当前状态
	 */
	public static String getState(String type, long id, String hash, String sign, DynamicObject res) {
		String licenseGroups = null;
		// A sign without ';' signs the bare hash. With ';', the text after it is a licence group
		// list and the text before it must decrypt to Hash.mur32(hash, groups), which binds the
		// groups to the signature; for example "ABC;g1,g2" compares decrypt("ABC") with
		// mur32(hash, "g1,g2").
		int j = sign.indexOf(';');
		if (j < 0) {
			if (!hash.equals(Rsa.decrypt(sign, pk))) {
				return IscWhiteListState.INVALID.name();
			}
		} else {
			licenseGroups = sign.substring(j + 1);
			sign = sign.substring(0, j);
			String hash0 = Hash.mur32(hash, licenseGroups);
			if (!hash0.equals(Rsa.decrypt(sign, pk))) {
				return IscWhiteListState.INVALID.name();
			}
		}
		
		// With no resource passed in, which is the refreshState path, the record is looked up by
		// type and id; this runs after signature checking, so a bad signature reports INVALID
		// before UNDEPLOYED is considered.
		if (res == null) {
			if (!QueryServiceHelper.exists(type, id)) {
				return IscWhiteListState.UNDEPLOYED.name();
			}
			res = BusinessDataServiceHelper.loadSingle(id, type);
		}
		
		// A hash of the form "H/groups" splits into feature hash H and a group list that replaces
		// any list taken from sign; because the test is i > 0, a leading '/' is not treated as a
		// separator.
		int i = hash.indexOf('/');
		if (i > 0) {
			licenseGroups = hash.substring(i + 1);
			hash = hash.substring(0, i);
		}
		
		Map<String, String> item = getWhiteListInfo(res);
		// The stored hash must equal the hash rebuilt from the resource's current fields, so any
		// change to type, id, number, name or a type-specific feature field gives CORRUPT.
		if (!hash.equals(item.get("fhash"))) {
			return IscWhiteListState.CORRUPT.name();
		}
		
		if (licenseGroups == null) {
			return IscWhiteListState.NORMAL.name();
		}
		
		// Groups are comma separated and trimmed, and the first licensed group gives NORMAL; an
		// empty list string still yields one empty group to check.
		for (String licenseGroup : licenseGroups.split(",")) {
			LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(licenseGroup.trim());
			if (result.getHasLicense()) {
				return IscWhiteListState.NORMAL.name();
			}
		}
		
		return IscWhiteListState.WITHOUT_BIZ_LIC.name();
	}
	
	/**
	 * 是否是有效的白名单状态
	 * 有效的白名单状态：正常
	 * @param state 白名单状态
	 * @return 白名单状态是否可用
	 */
	public static boolean isValid(String state) {
		return IscWhiteListState.NORMAL.name().equals(state);
	}
	
	/**
	 * 是否是需要构建白名单的资源类型
	 */
	public static boolean isBuildWhitelistType(String type) {
		// Must list the same entity names that getWhiteListInfo handles; a type accepted here but
		// missing there would throw IllegalArgumentException when its info is built.
		switch (type) {
		case "isc_apic_script":
		case "isc_service_flow":
		case "isc_data_copy":
		case "isc_apic_for_external_api"://数据源接口
		case "isc_metadata_schema"://元数据对象（同步中心）
		case "isc_apic_webapi"://API定义
		case "iscx_resource":
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * 获取白名单主体信息
	 * @param o
	 * @return 白名单主体信息
	 */
	public static Map<String, String> getWhiteListInfo(DynamicObject o) {
		// The dispatch key is the entity's metadata name, not a field value, so every record of a
		// type uses the same builder.
		String type = o.getDataEntityType().getName();
		switch (type) {
		case "isc_apic_script": // 集成API
			return getScriptApiWhiteListInfo(o);
		case "isc_service_flow": // 自定义服务流程
			return getServiceFlowWhiteListInfo(o);
		case "isc_data_copy": // 数据转换方案
			return getDataCopySchemaWhiteListInfo(o);
		case "isc_apic_for_external_api": // 数据源接口
			return getExternalApiWhiteListInfo(o);
		case "isc_apic_webapi": // API定义
			return getWebapiWhiteListInfo(o);
		case "isc_metadata_schema": // 元数据对象（同步中心）
			return getMetadataSchemaWhiteListInfo(o);
		case "iscx_resource": // 数据流
			return getDataFlowWhiteListInfo(o);
		default:
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("不支持资源类型：%s", "IscWhiteListUtil_11", "isc-iscb-platform-core"), type));
		}
	}
	
	/**
	 * 代码API白名单主体信息
	 * @param o
	 * @return 白名单主体信息
	 */
	private static Map<String, String> getScriptApiWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		
		getResources(o, feature, description);
		
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}
	
	/**
	 * 自定义服务流程白名单主体信息
	 * @param o
	 * @return 白名单主体信息
	 */
	private static Map<String, String> getServiceFlowWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		
		// The feature text is hashed as a whole, so adding, removing or reordering appends in any
		// builder changes every computed fhash and turns existing entries CORRUPT.
		feature.append('，').append(o.get("init_mode"));
		description.append(ResManager.loadKDString("启动方式：", "IscWhiteListUtil_1", "isc-iscb-platform-core")).append(o.get("init_mode"));
		
		getResources(o, feature, description);
		
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}
	
	/**
	 * 数据流白名单主体信息
	 * @param o
	 * @return 白名单主体信息
	 */
	private static Map<String, String> getDataFlowWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		
		StringBuilder description = new StringBuilder();
		// The data-flow implementation appends its own feature parts and description; when it is
		// not deployed, the fallback throws here.
		DFG.collect(o, feature, description);
		
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}
	
	/**
	 * 数据转换方案白名单主体信息
	 * @param o
	 * @return 白名单主体信息
	 */
	private static Map<String, String> getDataCopySchemaWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		
		
		// The feature stores the raw source and target ids while the description shows their
		// names, so renaming a referenced schema does not change the hash.
		feature.append('，').append(o.get("source_schema_id"));
		description.append(String.format(ResManager.loadKDString("源对象：%1$s，目标对象：%2$s", "IscWhiteListUtil_2", "isc-iscb-platform-core"),
				getResourceName(o, "source_schema"), getResourceName(o, "target_schema")));
		feature.append('，').append(o.get("target_schema_id"));
		
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}
	
	/**
	 * 外部接口白名单主体信息
	 * @param o
	 * @return 白名单主体信息
	 */
	private static Map<String, String> getExternalApiWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		
		// group_id and service enter the feature; the group's display name goes only into the
		// description.
		feature.append('，').append(o.get("group_id"));
		feature.append('，').append(o.get("service"));
		
		description.append(String.format(ResManager.loadKDString("数据源：%1$s，接口标识：%2$s", "IscWhiteListUtil_5", "isc-iscb-platform-core"),
				getResourceName(o, "group"), o.get("service")));
		
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}

	/**
	 * 元数据对象（同步中心）
	 * @param o
	 * @return 白名单主体信息
	 */
	private static Map<String, String> getMetadataSchemaWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);

		// Feature order is group_id then full_name, independent of where they appear in the
		// description.
		feature.append('，').append(o.get("group_id"));

		description.append(String.format(ResManager.loadKDString("数据源：%1$s，全名：%2$s",
			"IscWhiteListUtil_6", "isc-iscb-platform-core"),
			getResourceName(o, "group"), o.get("full_name")));

		feature.append('，').append(o.get("full_name"));

		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}
	
	/**
	 * API定义白名单主体信息
	 * @param o
	 * @return 白名单主体信息
	 */
	private static Map<String, String> getWebapiWhiteListInfo(DynamicObject o) {
		StringBuilder feature = new StringBuilder();
		StringBuilder description = new StringBuilder();
		Map<String, String> item = getBasics(o, feature);
		
		feature.append('，').append(o.get("group_id"));
		description.append(String.format(ResManager.loadKDString("数据源：%1$s，请求方式：%2$s，URL前缀：%3$s，URL路径：%4$s。", "IscWhiteListUtil_7", "isc-iscb-platform-core"),
				getResourceName(o, "group"),
				o.get("method"), o.get("url_prefix"), o.get("url_path")));
		
		// Feature order is group_id, method, url_prefix, url_path; the description's wording has
		// no effect on the hash.
		feature.append('，').append(o.get("method"));
		feature.append('，').append(o.get("url_prefix"));
		feature.append('，').append(o.get("url_path"));
		
		item.put("fdescription", description.toString());
		setFeatureHash(item, feature);
		return item;
	}
	
	/**
	 * Appends '；' to the feature, then each non-null res_ref id followed by ','; rows with a null
	 * reference are skipped in both buffers. For example, references 7 and 9 add "；7,9," to the
	 * feature. With no resolved reference the feature ends in a bare '；' and the description ends
	 * in '无'.
	 */
	private static void getResources(DynamicObject o, StringBuilder feature, StringBuilder description) {
		feature.append('；');
		description.append(ResManager.loadKDString("；依赖：", "IscWhiteListUtil_10", "isc-iscb-platform-core"));
		boolean noRes = true;
		for (DynamicObject resRefItem : o.getDynamicObjectCollection("resources")) {
			DynamicObject res = resRefItem.getDynamicObject("res_ref");
			if (res != null) {
				noRes = false;
				feature.append(res.get("id")).append(',');
				description.append(getName(res)).append("; ");
			}
		}
		if (noRes) {
			description.append('无');
		}
	}
	
	private static void setFeatureHash(Map<String, String> item, StringBuilder feature) {
		// A 32-bit Murmur hash of the full feature text, upper-cased with a fixed locale so the
		// result does not depend on the JVM default; getState compares this exact string with the
		// stored hash.
		item.put("fhash", Murmur.calc32(feature).toUpperCase(Locale.ENGLISH));
	}
	
	/**
	 * Starts the feature with type, id, number and name joined by the full-width comma '，', and
	 * fills the fid, ftype, fspk, fnumber and fname entries in insertion order.
	 */
	private static Map<String, String> getBasics(DynamicObject o, StringBuilder feature) {
		Map<String, String> item = new LinkedHashMap<>();
		String type = o.getDataEntityType().getName();
		Object id = o.get("id");
		//使用类型+原始id做为一个持久不变的id
		byte[] bytes = (id + ", " + type).getBytes(D.UTF_8);
		item.put("fid", String.valueOf(Math.abs(Murmur.calc(bytes))));
		
		item.put("ftype", type);
		feature.append(type);
		
		item.put("fspk", String.valueOf(id));
		feature.append('，').append(id);

		item.put("fnumber", o.getString("number"));
		feature.append('，').append(o.getString("number"));
		
		item.put("fname", getName(o));
		feature.append('，').append(getName(o));
		return item;
	}
	
	/**
	 * Tries simplified Chinese, then traditional Chinese, then English, then the GLang entry,
	 * moving on only when D.s returns null.
	 */
	private static String getName(DynamicObject o) {
		Object name = o.get("name");
		if (name instanceof ILocaleString) {
			ILocaleString ls = (ILocaleString) name;
			String s = D.s(ls.getLocaleValue_zh_CN());
			if (s != null) {
				return s;
			}
			
			s = D.s(ls.getLocaleValue_zh_TW());
			if (s != null) {
				return s;
			}
			
			s = D.s(ls.getLocaleValue_en());
			if (s != null) {
				return s;
			}
			
			return D.s(ls.get("GLang"));
		} else {
			return D.s(name);
		}
	}

	/**
	 * 获取名称
	 * @param field
	 * @return
	 */
	private static String getResourceName(DynamicObject o, String field) {
		// Returns null for an empty reference, which String.format then renders as "null" in the
		// description.
		DynamicObject ref = o.getDynamicObject(field);
		if (ref == null) {
			return null;
		}
		return getName(ref);
	}
	
	/**
	 * 刷新所有给定id的白名单状态
	 * @param ids
	 * @return 是否有白名单状态被刷新
	 */
	public static boolean refreshState(Object... ids) {
		// Loads whitelist rows by primary key and recomputes each state from the stored type, spk,
		// hash and sign, always reloading the resource. It collects updates only for rows whose
		// state changed and returns false with no write when none did.
		MainEntityType entity = EntityMetadataCache.getDataEntityType("isc_white_list");
		DynamicObject[] list = BusinessDataServiceHelper.load(ids, entity);
		List<List<Object>> batch = new ArrayList<>();
		for (DynamicObject o: list) {
			String type = o.getString("type");
			long id = D.l(o.getString("spk"));
			String hash = o.getString("hash");
			String sign = o.getString("sign");
			String state = getState(type, id, hash, sign, null);
			if (!state.equals(o.getString("state"))) {
				// Parameter order matches the UPDATE statement: state first, then row id.
				batch.add(Arrays.asList(state, o.get("id")));
			}
		}
		if (batch.isEmpty()) {
			return false;
		}
		
		updateState(batch);
		return true;
	}
	
	static void updateState(long id, String state) {
		List<Object> params = Arrays.asList(state, id);
		updateState(Collections.singletonList(params));
	}
	
	private static void updateState(List<List<Object>> batch) {
		// Closed in finally, so the close runs whether or not the batch throws.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			String sql = "UPDATE T_ISC_WHITE_LIST SET fstate=? WHERE fid=?";
			DbUtil.executeBatch(cn, sql, batch, Arrays.asList(Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	public static boolean importPreCheckData(Map<String, Object> map) {
		/**
		 * 1、查询本地白名单状态有效性：如果本地白名单状态正常，则不进行更新
		 * 2、否则预处理导入参数，由调用方导入
		 */
		
		// 1、查询本地白名单状态
		refreshState(D.l(map.get("id")));//使用本地方式刷新此白名单的状态
		// The refresh above makes this read reflect local resources and licences rather than the
		// stored value; a missing row or any state other than NORMAL leads on to import.
		QFilter filter = new QFilter("id", "=", D.l(map.get("id")));
		DynamicObject white = QueryServiceHelper.queryOne("isc_white_list", "state", new QFilter[] {filter});
		if (white != null) {
			if (IscWhiteListUtil.isValid(white.getString("state"))) {
				return false;
			}
		}
		
		importPreHandleData(map);
		return true;
	}
	
	public static void importPreHandleData(Map<String, Object> map) {
		// Marks the map for import into isc_white_list under the same id, and replaces the
		// incoming state with a single space character.
		map.put("$id", D.l(map.get("id")));
		map.put("$entityname", "isc_white_list");
		map.put("$isref", Boolean.FALSE);
		map.put("state", ' ');
	}
	
	/**
	 * Implementations append to the same feature buffer as the other builders, so their append
	 * order also fixes the hash.
	 */
	public interface DataFlowInfoGetter {
		void collect(DynamicObject res, StringBuilder feature, StringBuilder description);
	}
}
