// Stand-in for the Cosmic platform's data object: property values of one row of an entity, its entries as
// collections, references held by id and loaded on first access ("x" the object, "x_id" or "x.id" the id); the
// entity of a reference "ref:@y" is the value of property y of the same row.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (Object p : type.getProperties()) {
			DynamicProperty property = (DynamicProperty) p;
			Object value = property.isEntry() ? new DynamicObjectCollection(property.getItemType(), this)
					: property.getDefaultValue();
			values.put(property.getName(), value);
		}
	}

	public DynamicObject(DynamicObjectType type, Object pk) {
		this(type);
		set("id", pk);
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String name) {
		int dot = name.indexOf('.');
		return type.findProperty(dot > 0 ? name.substring(0, dot) : name) != null;
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot > 0) {
			String rest = name.substring(dot + 1);
			DynamicProperty head = property(name.substring(0, dot));
			if (head.isRef() && "id".equalsIgnoreCase(rest)) {
				return refId(values.get(head.getName()));
			}
			Object value = get(head.getName());
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				value = rows.isEmpty() ? null : rows.get(0);
			}
			return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
		}
		DynamicProperty property = property(name);
		Object value = values.get(property.getName());
		if (!property.isRef()) {
			return value;
		}
		if (!property.getName().equalsIgnoreCase(name)) {
			return refId(value);
		}
		if (value != null && !(value instanceof DynamicObject)) {
			boolean empty = value instanceof Number ? ((Number) value).longValue() == 0 : value.toString().isEmpty();
			String entity = property.getRefEntity();
			if (entity.startsWith("@")) {
				entity = String.valueOf(values.get(entity.substring(1)));
			}
			value = empty || !EntityMetadataCache.exists(entity) ? null : ORM.create().loadSingle(value, entity);
			values.put(property.getName(), value);
		}
		return value;
	}

	private static Object refId(Object value) {
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	public void set(String name, Object value) {
		DynamicProperty property = property(name);
		if (property.isRef() && value != null && !(value instanceof DynamicObject)) {
			value = property.isRefKeyText() ? value.toString()
					: value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
		}
		values.put(property.getName(), value);
	}

	private DynamicProperty property(String name) {
		DynamicProperty property = type.findProperty(name);
		if (property == null) {
			throw new IllegalArgumentException(type.getName() + " has no property " + name);
		}
		return property;
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null || "".equals(value) ? 0L
				: value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && "1".equals(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/** The raw stored value, an id for a reference. */
	public Object getStored(String name) {
		Object value = values.get(property(name).getName());
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
