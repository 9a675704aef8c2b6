/*
 * Moves entry (child row) data between integration maps and a data object. A write replaces all
 * rows, adding one row per map and handing each field to the setter PropSetterFactory picks, so
 * nested entries and references reuse the same setters. A read builds one map per row through
 * DynamicObjectReader.toMap with the field selection from requires, and the schema marks the
 * property as ENTRIES with an id hashed from its parent and name.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.platform.core.connector.self.DynamicObjectReader;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.util.misc.Hash;

/**
 * 分录：集成数据为行的列表，每行是字段的 Map
 */
public class EntryPropSetter implements Setter {

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Without row data, an empty map stands in as the context for each field setter.
		setObjValue(object, property, value, Collections.<String, Object>emptyMap());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		DynamicObjectCollection rows = object.getDynamicObjectCollection(property);
		// Rows are cleared before the null check, so a null value empties the entry; existing rows
		// are never matched or merged.
		rows.clear();
		if (value == null) {
			return;
		}
		// The value must be a list of maps; anything else throws ClassCastException.
		for (Map<String, Object> item : (List<Map<String, Object>>) value) {
			DynamicObject row = rows.addNew();
			for (Map.Entry<String, Object> field : item.entrySet()) {
				IDataEntityProperty p = row.getDataEntityType().getProperties().get(field.getKey());
				// Keys that are not properties of the row type are skipped silently.
				if (p != null) {
					// The whole item map is passed along, so a field setter can see the other
					// fields of the same row.
					PropSetterFactory.createSetter(p).setObjValue(row, field.getKey(), field.getValue(), item);
				}
			}
		}
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		// The requirement for the entry, usually its own field selection, is passed through
		// unchanged.
		dbRequires.put(property, requires.get(property));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object fields = requires.get(property);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (DynamicObject row : obj.getDynamicObjectCollection(property)) {
			rows.add(DynamicObjectReader.toMap(row,
					fields instanceof Map ? (Map<String, Object>) fields : Collections.<String, Object>singletonMap("id", 1)));
		}
		map.put(property, rows);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "ENTRIES");
		// The id depends only on "parent.property", e.g. entity "order" with entry "items" hashes
		// "order.items", so the same entry always gets the same schema id.
		map.put("data_schema", Hash.mur32(parentEntityName + "." + property));
	}
}
