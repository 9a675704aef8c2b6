/*
 * Writes and reads the values of one flex property (the `prop` given at construction) on business
 * objects. On write, a Long is taken as an existing flex record id and is checked against the flex
 * data table. A Map of field values is first resolved: nested maps are turned into base data or
 * assistant data ids. It is then saved as one new flex record through FlexService. Either way,
 * `writeFlex` decides from options in `data` and an app parameter whether to store only the
 * reference id or to build a flex DynamicObject bound to the base data. On read, the stored flex
 * value string of a bill or entry row is mapped back to its record id, or expanded into the base
 * data fields named in `requires`.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Each instance serves one FlexProp; every write, read and schema method takes the table, route
 * key, flex type and base property from `prop`.
 */
public class FlexPropSetter implements Setter {
	private static final String BD_MATERIAL = "bd_material";
	private FlexProp prop;

	public FlexPropSetter(FlexProp property) {
		this.prop = property;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {

		// Writing needs the options carried in `data`, so only the four-argument overload is
		// supported.
		throw new UnsupportedOperationException("use next setObjValue");
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		// A Long means an existing flex record and a Map means field values for a new one; any
		// other value, including null, leaves `object` unchanged.
		if (value instanceof Long) {
			setFlexById(object, property, value, data);
		} else if (value instanceof Map) {

			// 如果value不是基础资料的id，说明弹性域属性是个对象，要先保存到数据库，然后再赋值给主实体弹性域属性
			Map<String, Object> resultmap = buildResultMap((Map<String, Object>) value);
			// The save happens before `writeFlex`, and the id is read from `fet` only after
			// `batchSaveFlexData`, so this order must be kept.
			List<FlexEntireData> flexEntireDatas = new ArrayList<>(1);
			FlexEntireData fet = buildFlexEntireData(resultmap, flexEntireDatas);
			FlexService.batchSaveFlexData(prop.getFlexTypeId(), flexEntireDatas);

			// 将对象设置进去
			writeFlex(object, property, fet.getId(), data);
		}
	}

	private void writeFlex(DynamicObject obj, String property, long fetID, Map<String, Object> data) {
		// `save_flex_with_ref` in `data` takes precedence over `save_flex_with_obj`; when it is
		// set, the id is written and references are loaded at once.
		boolean save_flex_with_Ref = D.x(data.get("save_flex_with_ref"));
		if (save_flex_with_Ref) {
			obj.set(prop.getRefIdProp().getName(), fetID);

			// 加载弹性域主数据并保存在数据当中
			BusinessDataServiceHelper.loadRefence(new Object[] { obj }, obj.getDataEntityType());
		} else {
			boolean dataContainsKey = D.x(data.get("save_flex_with_obj"));
			boolean appParamsContainsKey = D
					.x(AppParameterServiceHelper.getParameterFromCache("save_flex_with_obj"));
			// The object form is used if either the per-call `data` or the cached app parameter
			// asks for it; otherwise only the reference id is stored.
			boolean save_flex_with_dynamicObject = dataContainsKey || appParamsContainsKey;

			if (save_flex_with_dynamicObject) {
				String entity = getParentEntityName(obj.getDataEntityType());
				DynamicObject baseData = getFlexRefBaseData(obj);

				String flexProperty = getFlexProperty(baseData);

				setFlexData(obj, entity, property, baseData, flexProperty, fetID);
			} else {
				obj.set(prop.getRefIdProp().getName(), fetID);
			}
		}
	}

	/**
	 * Resolves which base data the flex fields belong to: a material master when one is found,
	 * otherwise the bound base data itself.
	 */
	private DynamicObject getFlexRefBaseData(DynamicObject obj) {
		DynamicObject baseData = getBaseData(obj);

		DynamicObject master = findMasterObject(baseData);

		// 如果物料的master是null, 那么就以物料为master
		return master != null ? master : baseData;
	}

	private DynamicObject getBaseData(DynamicObject obj) {
		DynamicObject baseData = obj.getDynamicObject(this.prop.getBasePropertyKey());
		// The base property must already be set on `obj` before the flex value is written, or the
		// write fails here.
		if (baseData == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("弹性域绑定的基础资料%s未传入数据,请检查是否未配置或传入了错误的数据。",
					"FlexPropSetter_19", "isc-iscb-platform-core", new Object[0]), this.prop.getBasePropertyKey()));
		}
		return baseData;
	}

	private String getFlexProperty(DynamicObject baseData) {
		// Reads the name of the flex property declared by the base data's entity type; it limits
		// which flex fields that base data enables.
		return ((BasedataEntityType) baseData.getDataEntityType()).getFlexProperty();
	}

	private DynamicObject findMasterObject(DynamicObject baseData) {
		String masteridPropName = ((BasedataEntityType) baseData.getDataEntityType()).getMasteridPropName();

		if (masteridPropName != null) {
			Object o = baseData.get(masteridPropName);
			// Only a master that is a loaded DynamicObject of `bd_material` counts; a master id
			// held as a plain value, or any other entity, yields null.
			if ((o instanceof DynamicObject)
					&& BD_MATERIAL.equals(((DynamicObject) o).getDataEntityType().getName())) {
				return ((DynamicObject) o);
			}
			return null;
		} else {
			return null;
		}
	}

	private void setFlexData(DynamicObject obj, String entity, String property, DynamicObject baseData,
			String flexProperty, long fetID) {
		// Gets the ids of the flex properties that this base data record enables, so the generated
		// flex entity type has only those fields.
		List<Long> flexProperties = FlexService.getBaseUseFlexProperties(baseData.getDataEntityType().getName(),
				baseData.getPkValue(), flexProperty);

		// 设置弹性域内容
		FlexEntityType flexEntityType = FlexEntityMetaUtils.getBasedataPropFlexEntityType(entity, property,
				prop.getFlexTypeId(), flexProperties);
		// The flex object carries only the pk `fetID`; its field values are not filled in here.
		DynamicObject flexData = new DynamicObject(flexEntityType, fetID);
		obj.set(property, flexData);
	}

	/**
	 * Climbs out of nested entries to the top entity. For example, a subentry inside an entry
	 * inside a bill returns the bill's name; a non-entry type returns its own name.
	 */
	private String getParentEntityName(IDataEntityType dataEntityType) {
		if (!(dataEntityType instanceof EntryType)) {
			return dataEntityType.getName();
		} else if (dataEntityType.getParent() instanceof EntryType) {
			return getParentEntityName(dataEntityType.getParent());
		} else {
			return dataEntityType.getParent().getName();
		}
	}

	/**
	 * Builds one flex record from resolved field values; the record is added to the caller's list
	 * first, so the list and the return value share it.
	 */
	private FlexEntireData buildFlexEntireData(Map<String, Object> resultmap, List<FlexEntireData> flexEntireDatas) {
		FlexEntireData fet = new FlexEntireData();
		flexEntireDatas.add(fet);
		List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
		for (Map.Entry<String, Object> entry : resultmap.entrySet()) {

			// 这个地方可能rs指定了某几个弹性域字段，其他弹性域字段没有指定，会有空值的情况。
			if (entry.getValue() != null) {

				// Each non-null field name must match a `flexfield` in `bos_flex_property`, or the
				// whole save fails before anything is written.
				DynamicObject flexPro = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property", "valuetype",
						new QFilter[] { new QFilter("flexfield", "=", entry.getKey()) });
				if (flexPro == null) {
					throw new IscBizException(
							String.format(
									ResManager.loadKDString("目标系统不存在字段名是%s的弹性域属性",
											"FlexPropSetter_13", "isc-iscb-platform-core", new Object[0]),
									entry.getKey()));
				}
				// A `valuetype` of "3" keeps the value as a STRING; every other type passes it
				// through `D.l` and stores it as LONG.
				boolean valuetype = "3".equals(flexPro.getString("valuetype"));
				// 如果单据里面的弹性域字段的值是文本类型的，就直接存；否则就存id
				FlexEntireData.FlexData f = fet.new FlexData(entry.getKey(), valuetype ? entry.getValue() : D.l(entry.getValue()));

				// Each field row gets a fresh id from IDService, so saving the same values twice
				// gives two distinct records.
				f.setId(IDService.get().genLongId());
				f.setDbType(valuetype ? FlexEntireData.FlexFieldDataType.STRING : FlexEntireData.FlexFieldDataType.LONG);
				flexDatas.add(f);
			}
		}
		fet.setFlexDatas(flexDatas);
		return fet;
	}

	/**
	 * Copies plain values as they are; a Map value is treated as a lookup and may leave its field
	 * out of the result when nothing matches.
	 */
	private Map<String, Object> buildResultMap(Map<String, Object> flexs) {
		Map<String, Object> resultmap = new HashMap<>();
		for (Map.Entry<String, Object> entry : flexs.entrySet()) {
			String flexfield = entry.getKey();
			Object flexValue = entry.getValue();

			// 根据map指定的条件查询id，查不到记录则不放入结果；找不到对应的弹性域属性会抛出异常
			if (flexValue instanceof Map) {
				queryBaseDataIDByMap(resultmap, flexfield, (Map<String, Object>) flexValue);
			} else {
				resultmap.put(flexfield, flexValue);
			}
		}
		return resultmap;
	}

	private void queryBaseDataIDByMap(Map<String, Object> resultmap, String flexfield,
			Map<String, Object> basedataFilter) {
		// An explicit `id` skips the lookup, and the id is used without checking that the record
		// exists.
		if (basedataFilter.containsKey("id")) {
			resultmap.put(flexfield, D.l(basedataFilter.get("id")));
		} else {

			// 如果是个map，就去查询基础资料表，搞出来一个id来；如果没有，则不放入结果
			List<QFilter> filters = new ArrayList<>(basedataFilter.size());
			for (Map.Entry<String, Object> objectEntry : basedataFilter.entrySet()) {
				// Each key of the filter map becomes an equality filter on the looked-up entity,
				// so `{"number":"A01"}` filters on `number = "A01"`.
				filters.add(new QFilter(objectEntry.getKey(), "=", objectEntry.getValue()));
			}
			QFilter filter = new QFilter("flexfield", "=", flexfield);
			// 缓存
			DynamicObject flexproperty = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property",
					"valuesource,valuetype", new QFilter[] { filter });
			if (flexproperty == null) {
				throw new IscBizException(String.format(ResManager.loadKDString(
						"根据字段flexfield的值是[%s]找不到实体bos_flex_property中存在对应的基础资料。", "FlexPropSetter_14",
						"isc-iscb-platform-core", new Object[0]), flexfield));
			}
			String valuetype = flexproperty.getString("valuetype");
			// A `valuetype` of "1" looks up the entity named by `valuesource`, and "2" looks up
			// assistant data detail. Any other type adds nothing for this field.
			if ("1".equals(valuetype)) {
				DynamicObject basedata = BusinessDataServiceHelper
						.loadSingleFromCache(D.s(flexproperty.getDynamicObject("valuesource").getPkValue()), "id",
								filters.toArray(new QFilter[0]));
				// No match leaves the field absent from the result, so it is not saved in the new
				// flex record.
				if (basedata == null) {

					// 说明的确没有想要的记录
					return;
				}
				resultmap.put(flexfield, basedata.getLong("id"));
			} else if ("2".equals(valuetype)) {
				// 同上
				DynamicObject assitantdata = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail",
						"id", filters.toArray(new QFilter[0]));
				if (assitantdata == null) {
					return;
				}
				resultmap.put(flexfield, assitantdata.getLong("id"));
			}

		}
	}

	// 以弹性域的ID为条件，校验弹性域维度存在后再写入

	private void setFlexById(DynamicObject object, String property, Object value, Map<String, Object> data) {
		// Confirms the id exists by reading its `fvalue`. Table and route come from the property's
		// flex data type.
		String table = prop.getFlexDataType().getAlias();
		String db = prop.getFlexDataType().getDBRouteKey();

		String sql = "SELECT fvalue FROM " + table + " where fid = ?";
		Connection cn = TX.getConnection(db, true, new String[0]);
		String fvalue = null;
		try {
			// 填充参数
			List<Object> params = Collections.singletonList(D.l(value));
			List<Integer> types = Collections.singletonList(Types.BIGINT);
			Object v = DbUtil.executeScalar(cn, sql, params, types);
			fvalue = D.s(v);
		} finally {
			// The connection is closed in `finally`, so a failed query does not leak it.
			DbUtil.close(cn, false);
		}

		// A missing row and an empty `fvalue` both stop the write before the object is touched.
		if (StringUtil.isEmpty(fvalue)) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("无法找到id为[%s]的弹性域维度", "FlexPropSetter_15", "isc-iscb-platform-core", new Object[0]), value));
		}
		writeFlex(object, property, D.l(value), data);
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		// Passes the caller's requirement for this property through unchanged; a missing key is
		// stored as null.
		Object value = requires.get(property);
		dbRequires.put(property, value);
	}
	
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property,
			DynamicObject obj) {
		// Entry rows cannot be loaded by their own id here, so they are found through their parent
		// bill.
		if (obj.getDataEntityType() instanceof EntryType) {
			getEntryFlex(map, requires, property, obj);
		} else {
			long id = obj.getLong("id");
			QFilter qFilter = new QFilter("id", "=", id);

			String entity = obj.getDataEntityType().getName();

			// Only `property.value`, the stored flex value string, is selected.
			DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, property + ".value", new QFilter[] { qFilter });
			
			if (bill == null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("在实体%1$s中找不到id是：%2$s的记录", "FlexPropSetter_16",
								"isc-iscb-platform-core", new Object[0]),
						entity, id));
			}
			setFlexValues(map, requires, property, bill);
		}
	}

	private void setFlexValues(Map<String, Object> map, Map<String, Object> requires, String property,
			DynamicObject bill) {
		// Chooses one of three results: expanded fields when `requires` holds a Map, the record id
		// when it does not, and null when no value is stored.
		String flexStr = D.s(bill.get(property + ".value"));
		if (flexStr != null && (requires.get(property) instanceof Map)) {
			// 如果自定义map里flexproperty字段的值是map的话, 就把当前弹性域字段value映射为相关基础资料的指定字段列表值
			Map<String, Object> flexPro = (Map<String, Object>) Json.toObject(flexStr);
			setFlexRequiresMap(map, requires, property, flexPro);
		} else if (flexStr != null) {
			long id = getIdByValue(flexStr);
			map.put(property, id);
		} else {
			map.put(property, null);
		}
	}

	private void getEntryFlex(Map<String, Object> map, Map<String, Object> requires, String property,
			DynamicObject obj) {
		// Uses the entry type's direct parent and the parent object's pk, then picks the matching
		// row by pk.
		String entity = obj.getDataEntityType().getParent().getName();
		Object id = ((DynamicObject) obj.getParent()).getPkValue();
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, property + ".value", new QFilter[] { qFilter });
		if (bill == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("在实体%1$s中找不到id是：%2$s的记录", "FlexPropSetter_16",
							"isc-iscb-platform-core", new Object[0]),
					entity, id));
		}
		DynamicObjectCollection collection = bill.getDynamicObjectCollection(obj.getDataEntityType().getName());

		// If no row matches, `map` gets no key for this property.
		for (DynamicObject entry : collection) {
			if (entry.getPkValue().equals(obj.getPkValue())) {
				setFlexValues(map, requires, property, entry);
			}
		}
	}

	/**
	 * Reverse of the check in `setFlexById`: finds the record id whose `fvalue` equals the stored
	 * string, again closing the connection in `finally`.
	 */
	private long getIdByValue(String flexStr) {
		// 根据fvalue查询弹性域维度的id
		String table = prop.getFlexDataType().getAlias();
		String db = prop.getFlexDataType().getDBRouteKey();

		String sql = "SELECT fid  FROM " + table + " where fvalue = ?";
		Connection cn = TX.getConnection(db, true, new String[0]);
		try {
			// 填充参数
			List<Object> params = Collections.singletonList(flexStr);
			List<Integer> types = Collections.singletonList(Types.VARCHAR);
			Object v = DbUtil.executeScalar(cn, sql, params, types);
			return D.l(v);
		} finally {
			DbUtil.close(cn, false);
		}
	}

	private void setFlexRequiresMap(Map<String, Object> map, Map<String, Object> requires, String property,
			Map<String, Object> flexPro) {
		// The result for this property is a new sub-map placed in `map` before it is filled. Each
		// requested key is either copied from the parsed value or expanded into base data fields.
		Map<String, Object> m = (Map<String, Object>) requires.get(property);
		Map<String, Object> submap = new HashMap<>();
		map.put(property, submap);
		for (Map.Entry<String, Object> entry : m.entrySet()) {
			// 处理类似下面这种情况的代码 "materiel": {"flexpropertyname": {"name": "flexpropertyname.name" }}
			if (entry.getValue() instanceof Map) {
				long basedata_id = D.l(flexPro.get(entry.getKey()));

				// 如果当前的弹性域字段值找不到对应的基础资料的id，则直接返回null
				if (basedata_id <= 0) {
					submap.put(entry.getKey(), null);
				} else {
					Map<String, Object> subsubmap = new HashMap<>();
					submap.put(entry.getKey(), subsubmap);

					QFilter filter = new QFilter("flexfield", "=", entry.getKey());
					DynamicObject flexproperty = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property",
							"valuesource,valuetype", new QFilter[] { filter });
					if (flexproperty == null) {
						throw new IscBizException(String.format(ResManager.loadKDString(
								"根据字段flexfield的值是[%s]找不到实体bos_flex_property中存在对应的基础资料。", "FlexPropSetter_14",
								"isc-iscb-platform-core", new Object[0]), entry.getKey()));
					}

					// 根据 bos_flex_property表valuetype字段的值，查询基础资料和辅助资料
					getBaseDataFields(entry, subsubmap, flexproperty, basedata_id);
				}
			} else {
				// A non-Map requirement copies the raw flex field value, for example an id or
				// text.
				submap.put(entry.getKey(), flexPro.get(entry.getKey()));
			}
		}
	}

	/**
	 * 根据 bos_flex_property表valuetype字段的值，查询基础资料和辅助资料
	 * @param entry
	 * @param subsubmap
	 * @param flexproperty
	 * @param basedata_id
	 */
	private void getBaseDataFields(Map.Entry<String, Object> entry, Map<String, Object> subsubmap,
			DynamicObject flexproperty, long basedata_id) {
		// Only the keys of the requested map are used. For example, `{"name":…,"number":…}` gives
		// the selector "name,number", and the values are ignored.
		String valuetype = flexproperty.getString("valuetype");
		QFilter q = new QFilter("id", "=", basedata_id);
		Map<String, Object> queryFields = (Map<String, Object>) entry.getValue();
		String selector = StringUtil.join(queryFields.keySet(), ",");
		
		if ("1".equals(valuetype)) {
			// 查询该弹性域的基础资料
			String entityName = D.s(flexproperty.getDynamicObject("valuesource").getPkValue());
			DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(entityName, selector, new QFilter[] { q });
			
			if (basedata == null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("实体：%1$s找不到id是：%2$s的记录。", "FlexPropSetter_17",
								"isc-iscb-platform-core", new Object[0]),
						entityName, basedata_id));
			}
			
			// Copies each requested field from the loaded record into the result, keyed by the
			// same name.
			for (Map.Entry<String, Object> objectEntry : queryFields.entrySet()) {
				subsubmap.put(D.s(objectEntry.getKey()), basedata.get(D.s(objectEntry.getKey())));
			}
		} else if ("2".equals(valuetype)) {
			// 如果是该弹性域是辅助资料，则查询辅助资料
			DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail",
					selector, new QFilter[] { q });
			
			if (basedata == null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("实体bos_assistantdata_detail找不到id是：%s的记录。" , "FlexPropSetter_18",
								"isc-iscb-platform-core", new Object[0]),
						basedata_id));
			}
			// Same copy for assistant data; any `valuetype` other than "1" or "2" leaves
			// `subsubmap` empty.
			for (Map.Entry<String, Object> objectEntry : queryFields.entrySet()) {
				subsubmap.put(D.s(objectEntry.getKey()), basedata.get(D.s(objectEntry.getKey())));
			}
		}
	}

	/**
	 * 弹性域属性字段
	 */
	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		// Reported as a structure, nullable unless the property is required. `data_schema` is a
		// fixed hash shared by every flex property.
		map.put("data_type", "STRUCT");
		map.put("is_nullable", !prop.isMustInput());
		map.put("label", prop.getDisplayName().toString());
		map.put("data_schema", Hash.mur32("FLEX_PROPERTY"));
	}
}
