// Stand-in for the Cosmic platform's metadata model: a form's metadata and its controls. buildDesignMeta describes
// the form, its entity and every control and entity item (with their properties) as the designer saves it.
package kd.bos.metadata.form;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata implements java.io.Serializable {
	private String id;
	private String parentId;
	private LocaleString name;
	private String key;
	private String entityId;
	private String inheritPath;
	private String modelType;
	private String devType;
	private String bizappId;
	private String isv;
	private MetaBuildContext buildContext;
	private EntityMetadata entityMetadata;
	private final List<ControlAp<?>> items = new ArrayList<ControlAp<?>>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public void setBizappId(String bizappId) {
		this.bizappId = bizappId;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public void setBuildContext(MetaBuildContext buildContext) {
		this.buildContext = buildContext;
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}

	public void bindEntityMetadata(EntityMetadata entityMetadata) {
		this.entityMetadata = entityMetadata;
	}

	public EntityMetadata getEntityMetadata() {
		return entityMetadata;
	}

	/** {id, key, name, entityId, inheritPath, items: [...], entity: {..., items: [...]}} in the language. */
	public Map<String, Object> buildDesignMeta(String lang) {
		Map<String, Object> meta = describe(this);
		meta.put("name", name == null ? null : name.getLocaleValue());
		meta.put("items", describe(items));
		if (entityMetadata != null) {
			Map<String, Object> entity = describe(entityMetadata);
			entity.put("items", describe(entityMetadata.getItems()));
			meta.put("entity", entity);
		}
		meta.put("$form", this);
		return meta;
	}

	private static List<Object> describe(List<?> elements) {
		List<Object> list = new ArrayList<Object>();
		for (Object element : elements) {
			Map<String, Object> item = describe(element);
			item.put("type", element.getClass().getSimpleName());
			if (element instanceof kd.bos.metadata.form.control.EntryAp) {
				item.put("items", describe(((kd.bos.metadata.form.control.EntryAp) element).getItems()));
			}
			list.add(item);
		}
		return list;
	}

	/** The element's own properties (those of its classes), values of other types as text. */
	private static Map<String, Object> describe(Object element) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Class<?> c = element.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || List.class.isAssignableFrom(field.getType())
						|| field.getType() == EntityMetadata.class || field.getType() == MetaBuildContext.class) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(element);
					map.putIfAbsent(field.getName(), value == null || value instanceof Number || value instanceof Boolean
							|| value instanceof String ? value : String.valueOf(value));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return map;
	}
}
