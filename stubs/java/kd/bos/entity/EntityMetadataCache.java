// Stand-in for the Cosmic platform's metadata cache: entity types read from the schema resources
// iscb/entities.json (this module) and kd/bos/host/entities.json (host entities).
// An entity: {"table": t, "name": display name, "basedata": true|false, "fields": {prop: kind | {"type": kind,
// "column": c, "name": n, "items": {value: label}}}, "entries": {entry: {"table": t, "fields": {...}}},
// "operations": [{"key": k, "type": t, "name": n}], "attachment_panels": [key]}; kind is text, mltext, long, int, decimal, bool, datetime, combo,
// ref:<entity> (ref:@<prop>: the entity that property prop of the row names) or flex:<entity> (the flex data entity; "base" names the base-data property the flex belongs to). Every entity has the key "id" (fid, long or "key": "text"); an entry row has
// fentryid, fid and fseq. An entity without operations has save, submit, unsubmit, audit, unaudit and delete.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
	private static final String[] RESOURCES = { "iscb/entities.json", "kd/bos/host/entities.json" };
	private static Map<String, MainEntityType> types;

	public static MainEntityType getDataEntityType(String entity) {
		MainEntityType type = all().get(entity);
		if (type == null) {
			throw new KDBizException("Entity " + entity + " does not exist.");
		}
		return type;
	}

	public static boolean exists(String entity) {
		return all().containsKey(entity);
	}

	public static synchronized Map<String, MainEntityType> all() {
		if (types == null) {
			Map<String, MainEntityType> loaded = new LinkedHashMap<String, MainEntityType>();
			for (String resource : RESOURCES) {
				load(resource, loaded);
			}
			for (MainEntityType type : loaded.values()) {
				resolveRefs(type, loaded);
			}
			types = loaded;
		}
		return types;
	}

	public static Collection<MainEntityType> getAll() {
		return all().values();
	}

	private static void load(String resource, Map<String, MainEntityType> loaded) {
		try {
			Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources(resource);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					JSONObject entities = JSON.parseObject(text, Feature.OrderedField);
					for (String name : entities.keySet()) {
						loaded.put(name, build(name, entities.getJSONObject(name)));
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A reference holds the key of the referenced entity: text or long. */
	private static void resolveRefs(DynamicObjectType type, Map<String, MainEntityType> loaded) {
		for (Object p : type.getProperties()) {
			DynamicProperty property = (DynamicProperty) p;
			if (property.isEntry()) {
				resolveRefs(property.getItemType(), loaded);
			} else if (property.isRef() && loaded.containsKey(property.getRefEntity())) {
				DynamicProperty key = (DynamicProperty) loaded.get(property.getRefEntity()).getPrimaryKey();
				property.setRefKeyText("text".equals(key.getKind()));
			}
		}
	}

	private static final String[][] DEFAULT_OPERATIONS = { { "save", "save", "保存" }, { "submit", "submit", "提交" },
			{ "unsubmit", "unsubmit", "撤销" }, { "audit", "audit", "审核" }, { "unaudit", "unaudit", "反审核" },
			{ "delete", "delete", "删除" } };
	private static final Map<String, List<Map<String, Object>>> operations = new HashMap<String, List<Map<String, Object>>>();

	/** The operations of the entity: maps of type, key and name (locale -&gt; text). */
	public static List<Map<String, Object>> getDataEntityOperate(String entity) {
		getDataEntityType(entity);
		return operations.get(entity);
	}

	private static final Map<String, List<String>> attachmentPanels = new HashMap<String, List<String>>();

	/** The attachment panels of the entity's form ("attachment_panels" in the schema). */
	public static List<String> getAttachmentPanels(String entity) {
		getDataEntityType(entity);
		return attachmentPanels.get(entity);
	}

	private static void addOperations(String entity, JSONObject spec) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONArray ops = spec.getJSONArray("operations");
		int count = ops == null ? DEFAULT_OPERATIONS.length : ops.size();
		for (int i = 0; i < count; i++) {
			JSONObject op = ops == null ? null : ops.getJSONObject(i);
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("key", op == null ? DEFAULT_OPERATIONS[i][0] : op.getString("key"));
			map.put("type", op == null ? DEFAULT_OPERATIONS[i][1] : op.getString("type"));
			map.put("name", Collections.singletonMap("zh_CN", op == null ? DEFAULT_OPERATIONS[i][2] : op.getString("name")));
			list.add(map);
		}
		operations.put(entity, list);
	}

	private static MainEntityType build(String name, JSONObject spec) {
		addOperations(name, spec);
		JSONArray panels = spec.getJSONArray("attachment_panels");
		attachmentPanels.put(name, panels == null ? Collections.<String>emptyList() : panels.toJavaList(String.class));
		MainEntityType type = spec.getBooleanValue("basedata") ? new BasedataEntityType() : new MainEntityType();
		type.init(name, spec.getString("table"), spec.getString("name"), null);
		addProperty(type, "id", "fid", spec.getString("key") == null ? "long" : spec.getString("key"), null, null);
		addProperties(type, spec);
		JSONObject entries = spec.getJSONObject("entries");
		if (entries != null) {
			for (String entryName : entries.keySet()) {
				JSONObject entrySpec = entries.getJSONObject(entryName);
				EntryType entry = new EntryType();
				entry.init(entryName, entrySpec.getString("table"), entrySpec.getString("name"), type);
				addProperty(entry, "id", "fentryid", "long", null, null);
				addProperties(entry, entrySpec);
				addProperty(entry, "seq", "fseq", "int", null, null);
				DynamicProperty property = addProperty(type, entryName, null, "entry", null, entrySpec.getString("name"));
				property.setItemType(entry);
			}
		}
		return type;
	}

	private static void addProperties(DynamicObjectType type, JSONObject spec) {
		JSONObject fields = spec.getJSONObject("fields");
		for (String field : fields.keySet()) {
			Object value = fields.get(field);
			JSONObject fieldSpec = value instanceof JSONObject ? (JSONObject) value : new JSONObject();
			String kind = value instanceof String ? (String) value : fieldSpec.getString("type");
			String column = fieldSpec.containsKey("column") ? fieldSpec.getString("column") : "f" + field;
			String refEntity = null;
			int colon = kind.indexOf(':');
			if (colon > 0) {
				refEntity = kind.substring(colon + 1);
				kind = kind.substring(0, colon);
			}
			DynamicProperty property = addProperty(type, field, column, kind, refEntity, fieldSpec.getString("name"));
			if (property instanceof FlexProp) {
				((FlexProp) property).setBasePropertyKey(fieldSpec.getString("base"));
			}
			JSONObject items = fieldSpec.getJSONObject("items");
			if (items != null) {
				for (String item : items.keySet()) {
					((ComboProp) property).getComboItems().put(item, items.getString(item));
				}
			}
		}
	}

	private static DynamicProperty newProperty(String kind) {
		switch (kind) {
		case "text":
			return new TextProp();
		case "mltext":
			return new MuliLangTextProp();
		case "long":
			return new LongProp();
		case "int":
			return new IntegerProp();
		case "decimal":
			return new DecimalProp();
		case "bool":
			return new BooleanProp();
		case "datetime":
			return new DateTimeProp();
		case "combo":
			return new ComboProp();
		case "ref":
			return new BasedataProp();
		case "flex":
			return new FlexProp();
		case "entry":
			return new EntryProp();
		default:
			throw new IllegalArgumentException("Unknown property kind " + kind);
		}
	}

	private static DynamicProperty addProperty(DynamicObjectType type, String name, String column, String kind,
			String refEntity, String displayName) {
		DynamicProperty property = newProperty(kind);
		property.init(name, column, kind, refEntity, displayName, type);
		type.getProperties().add(property);
		return property;
	}
}
