/*
 * Imports resources written one JSON object per line into business entities. toList splits the
 * text into lines; innerImport parses one line and hands the map to executeImport. executeImport
 * runs the entity's pre-handler, loads the object by key or creates it, copies the fields, saves
 * it, then runs any after-save handler for that entity.
 */
package kd.isc.iscb.platform.core.dts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandler;
import kd.isc.iscb.platform.core.dts.handler.DataCopySchemaAfterSaveHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandlerFactory;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入资源：每条资源是一行JSON，$entityname 为实体，$id 为主键；存在则更新，否则新增。
 * 保存前按实体执行预处理（PreHandlerFactory），保存后执行保存后处理
 */
public class ImportDynamicObject {
	/**
	 * Only isc_data_copy has an after-save handler; every other entity is saved with no follow-up
	 * step.
	 */
	private static final Map<String, AfterSaveHandler> AFTER_SAVE_HANDLERS = Collections
			.<String, AfterSaveHandler>singletonMap("isc_data_copy", new DataCopySchemaAfterSaveHandler());

	public static List<String> toList(String dtsText) {
		List<String> list = new ArrayList<String>();
		// Splits on both LF and CRLF, and blank lines are dropped; for example "a\r\n\r\n b" gives
		// ["a", "b"].
		for (String line : dtsText.split("\\r?\\n")) {
			if (!line.trim().isEmpty()) {
				list.add(line.trim());
			}
		}
		return list;
	}

	public static void innerImport(String json) {
		Map<String, Object> map = Json.toObject(json);
		executeImport(map);
	}

	public static void executeImport(Map<String, Object> map) {
		String entity = D.s(map.get("$entityname"));
		PreHandler preHandler = PreHandlerFactory.get(entity);
		if (preHandler != null) {
			preHandler.handle(map, EntityMetadataCache.getDataEntityType(entity));
		}
		// $id wins over id when both are present; when neither is present the key is null.
		Object pk = map.containsKey("$id") ? map.get("$id") : map.get("id");
		// This first load reads only id, to test whether a row with this key exists; the full
		// object is loaded below only when it does.
		DynamicObject o = BusinessDataServiceHelper.loadSingle(entity, "id",
				new QFilter[] { new QFilter("id", "=", pk) });
		if (o == null) {
			o = BusinessDataServiceHelper.newDynamicObject(entity);
		} else {
			o = BusinessDataServiceHelper.loadSingle(pk, entity);
		}
		fill(o, map);
		// The key is set after fill, so a new object is saved under the imported key even when the
		// map's own id field was skipped or differs.
		o.set("id", pk);
		SaveServiceHelper.save(new DynamicObject[] { o });
		AfterSaveHandler afterSaveHandler = AFTER_SAVE_HANDLERS.get(entity);
		if (afterSaveHandler != null) {
			afterSaveHandler.handle(o);
		}
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject o, Map<String, Object> map) {
		for (Map.Entry<String, Object> field : map.entrySet()) {
			String name = field.getKey();
			// Keys starting with $ carry import metadata, and names the entity has no property for
			// are skipped.
			DynamicProperty property = name.startsWith("$") ? null : o.getDataEntityType().findProperty(name);
			if (property == null) {
				continue;
			}
			if (property.isEntry()) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
				// Entry rows are replaced, not merged: existing rows are cleared and each map in
				// the list becomes a new row, filled recursively.
				rows.clear();
				for (Object row : (List<Object>) field.getValue()) {
					fill(rows.addNew(), (Map<String, Object>) row);
				}
			} else {
				Object value = field.getValue();
				if (value instanceof Map) {
					// A Map value is treated as a multi-language value; a Character becomes a
					// one-letter String.
					value = MultiLangUtil.getMultiLangValue(value);
				} else if (value instanceof Character) {
					value = String.valueOf(value);
				}
				o.set(name, value);
			}
		}
	}
}
