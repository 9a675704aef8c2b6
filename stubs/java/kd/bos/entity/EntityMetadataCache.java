// Stand-in for the Cosmic platform's metadata cache: entity types read from the schema resources
// iscb/entities.json (this module) and kd/bos/host/entities.json (host entities).
// An entity: {"table": t, "name": display name, "fields": {prop: kind | {"type": kind, "column": c, "name": n}},
// "entries": {entry: {"table": t, "fields": {...}}}}; kind is text, mltext, long, int, decimal, bool, datetime
// or ref:<entity>. Every entity has the key "id" (fid, long or "key": "text"); an entry row has fentryid, fid and fseq.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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

	private static MainEntityType build(String name, JSONObject spec) {
		MainEntityType type = new MainEntityType();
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
			if (kind.startsWith("ref:")) {
				refEntity = kind.substring(4);
				kind = "ref";
			}
			addProperty(type, field, column, kind, refEntity, fieldSpec.getString("name"));
		}
	}

	private static DynamicProperty addProperty(DynamicObjectType type, String name, String column, String kind,
			String refEntity, String displayName) {
		DynamicProperty property = new DynamicProperty();
		property.init(name, column, kind, refEntity, displayName, type);
		type.getProperties().add(property);
		return property;
	}
}
