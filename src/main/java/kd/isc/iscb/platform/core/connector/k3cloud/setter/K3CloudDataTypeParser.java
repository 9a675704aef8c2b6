/*
 * Picks one K3CloudSetter for each field according to the field's entry in dataTypeMap. That
 * entry's list holds the type name first and, for entries, the entry schema second. Base data
 * values are wrapped as a number reference, entry rows are rebuilt one by one through
 * K3CloudBizAction, and any other field is copied as it is.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;

/**
 * 按字段的类型赋值：基础资料（BASEDATA）为 {FNumber: 编码}，分录（ENTRY）为按分录的集成对象（data_schema）转换的各行，
 * 其它字段（及单据中没有的字段）原样赋值
 */
public class K3CloudDataTypeParser {

	@SuppressWarnings("unchecked")
	public static K3CloudSetter getSetter(K3CloudProxyContext ctx, Map<String, Object> data,
			Map<Object, List<Object>> dataTypeMap, Map<String, List<String>> judgeFields, String field, Boolean isInsert) {
		List<Object> type = dataTypeMap.get(field);
		// A field with no entry in dataTypeMap gets a null type and falls through to the plain
		// copy setter.
		String dataType = type == null ? null : D.s(type.get(0));
		if ("BASEDATA".equalsIgnoreCase(dataType)) {
			// A map value is taken as already shaped; any other value, e.g. A01, becomes {FNumber:
			// A01}.
			return (model, src) -> model.put(src.getKey(),
					src.getValue() instanceof Map ? src.getValue() : singleton("FNumber", src.getValue()));
		}
		if ("ENTRY".equalsIgnoreCase(dataType)) {
			return (model, src) -> {
				// Entry metadata is looked up each time the setter runs, not when the setter is
				// chosen.
				Map<Object, List<Object>> entryTypes = K3CloudBizAction.getEntryMetaDate(ctx, type.get(1));
				String entryKey = K3CloudBizAction.getPrimaryKey(entryTypes);
				List<Object> rows = new ArrayList<Object>();
				// The value must be a list of row maps; the value of each row's own primary key is
				// passed on as that row's id.
				for (Map<String, Object> row : (List<Map<String, Object>>) src.getValue()) {
					rows.add(K3CloudBizAction.getModelData(ctx, entryTypes, row, judgeFields,
							new LinkedHashMap<String, Object>(), D.s(row.get(entryKey)), isInsert));
				}
				model.put(src.getKey(), rows);
			};
		}
		return (model, src) -> model.put(src.getKey(), src.getValue());
	}

	private static Map<String, Object> singleton(String key, Object value) {
		Map<String, Object> map = new LinkedHashMap<String, Object>(1);
		map.put(key, value);
		return map;
	}
}
