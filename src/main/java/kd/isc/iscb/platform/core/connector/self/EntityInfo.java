/*
 * Builds plain map descriptions of platform entities, where a name is either a main entity or
 * "main.sub" for one of its sub-entities. get resolves the type through EntityMetadataCache, then
 * fills table and title basics, property descriptors, actions and events. getRelatedMetas walks
 * one entity, or a main entity and all its sub-entities, collecting the entity, enum, base-data
 * and flex-struct entries it refers to, using a set of names to drop duplicates. getEntityInfoList
 * turns each collected entry into a map through get, EnumInfo.get or FlexInfo.get. Which entity
 * operations become actions is decided by the static actionTypes table, filled once when the class
 * loads.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;

public class EntityInfo {

	private static final String ACTION_TYPE_UPDATE = "update";
	private static final String PROP_TYPE = "type";
	private static final String PROP_NAME = "name";
	private static final String PROP_LABEL = "label";
	private static final String PROP_INDEX = "index";
	/**
	 * Used both as the struct entry's name and as its key in the duplicate set, so one
	 * getRelatedMetas call lists it at most once.
	 */
	private static final String FLEX_PROPERTIES = "FLEX_PROPERTY";

	/**
	 * Any Throwable raised while describing the entity is turned into an error map rather than
	 * thrown. This includes a sub-entity name that loadEntity cannot find, whose null type fails
	 * in setBasics.
	 */
	public static Map<String, Object> get(String name) {
		try {
			EntityType entityType = loadEntity(name);
			Map<String, Object> entityMap = new HashMap<String, Object>();
			setBasics(name, entityType, entityMap);
			entityMap.put("properties", getProperties(entityType));
			List<Map<String, Object>> actionList = getOperations(entityType);
			entityMap.put("actions", actionList);
			// The events list reuses the same action map objects, so changing an entry through one
			// list changes it in the other.
			entityMap.put("events", getEventsByActions(actionList));
			return entityMap;
		} catch (Throwable e) {
			return handlerError(name, e);
		}
	}

	/**
	 * Output follows the order of getRelatedMetas. A STRUCT entry yields a map only when it is
	 * FLEX_PROPERTY, so the result can be shorter than the related list.
	 */
	public static List<Map<String, Object>> getEntityInfoList(String name) {
		List<Pair<String, MetaType>> relatedMetas = getRelatedMetas(name);
		List<Map<String, Object>> metaInfoList = new ArrayList<Map<String, Object>>(relatedMetas.size());
		for (Pair<String, MetaType> meta : relatedMetas) {
			if (meta.getB() == MetaType.ENTITY) {
				metaInfoList.add(get(meta.getA()));
			} else if (meta.getB() == MetaType.ENUM) {
				metaInfoList.add(EnumInfo.get(meta.getA()));
			} else if (meta.getB() == MetaType.STRUCT) {
				if (FLEX_PROPERTIES.equals(meta.getA()))
					metaInfoList.add(FlexInfo.get(meta.getA()));
			}
		}
		return metaInfoList;
	}

	public static List<Pair<String, MetaType>> getRelatedMetas(String name) {
		List<Pair<String, MetaType>> entityList = new ArrayList<Pair<String, MetaType>>();
		Set<String> fullNames = new HashSet<String>();
		// Only the first dot splits the name: "a.b.c" gives main "a" and sub-entity "b.c".
		int i = name.indexOf('.');
		if (i < 0) {// 主实体
			MainEntityType main = EntityMetadataCache.getDataEntityType(name);
			for (EntityType entityType : main.getAllEntities().values()) {
				// The main entity keeps its bare name and every other entity becomes "main.sub",
				// e.g. "order" and "order.items".
				String full_name = entityType == main ? main.getName() : (main.getName() + "." + entityType.getName());

				entityList.add(new Pair<String, MetaType>(full_name, MetaType.ENTITY));
				fullNames.add(full_name);
				addRelateEnumAndBaseData(entityList, entityType, main, fullNames);
				addRelateFlex(entityList, entityType, fullNames);
			}
			return entityList;
		} else {// 子单据体
			entityList.add(new Pair<String, MetaType>(name, MetaType.ENTITY));
			fullNames.add(name);
			MainEntityType main = EntityMetadataCache.getDataEntityType(name.substring(0, i));
			String subName = name.substring(i + 1);
			EntityType entityType = main.getAllEntities().get(subName);
			if (entityType == null) {
				// An unknown sub-entity fails here with a localized message naming the main entity
				// and the missing sub name.
				throw new IscBizException(String.format(ResManager.loadKDString("%1$s中不存在属性%2$s, 请修改后再操作。",
						"EntityInfo_8", "isc-iscb-platform-core", new Object[0]), main.getName(), subName));
			}
			addRelateEnumAndBaseData(entityList, entityType, main, fullNames);
			addRelateFlex(entityList, entityType, fullNames);
			return entityList;
		}

	}

	/**
	 * The set add returns false once FLEX_PROPERTY is present, so several flex fields across
	 * entities still produce a single STRUCT pair.
	 */
	private static void addRelateFlex(List<Pair<String, MetaType>> entityList, EntityType entityType,
			Set<String> fullNames) {
		for (IDataEntityProperty p : entityType.getProperties()) {
			if (p instanceof FlexProp && fullNames.add(FLEX_PROPERTIES)) {
				entityList.add(new Pair<String, MetaType>(FLEX_PROPERTIES, MetaType.STRUCT));
			}
		}
	}

	/**
	 * Combo fields become ENUM entries named "main.field" or "main.sub.field", e.g.
	 * "order.items.status". Base-data fields, excluding flex ones, become ENTITY entries named by
	 * the referenced base entity id. The shared set keeps two fields that point at the same base
	 * entity down to one entry.
	 */
	private static void addRelateEnumAndBaseData(List<Pair<String, MetaType>> entityList, EntityType entityType,
			MainEntityType main, Set<String> fullNames) {
		for (IDataEntityProperty p : entityType.getProperties()) {
			if (p instanceof ComboProp) {
				String name;
				if (entityType == main) {
					name = main.getName() + "." + p.getName();
				} else {
					name = main.getName() + "." + entityType.getName() + "." + p.getName();
				}

				if (fullNames.add(name))
					entityList.add(new Pair<String, MetaType>(name, MetaType.ENUM));
			} else if (p instanceof BasedataProp && (!(p instanceof FlexProp))) {
				String name = ((BasedataProp) p).getBaseEntityId();
				if (fullNames.add(name))
					entityList.add(new Pair<String, MetaType>(name, MetaType.ENTITY));
			}
		}
	}

	/**
	 * Keeps every action except the virtual _INSERT and _UPDATE ones that getOperations adds after
	 * save.
	 */
	private static List<Map<String, Object>> getEventsByActions(List<Map<String, Object>> actionList) {
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>(actionList.size());
		for (Map<String, Object> action : actionList) {
			if (!action.get(PROP_NAME).equals(TableAction._INSERT.name())
					&& !action.get(PROP_NAME).equals(TableAction._UPDATE.name())) {
				events.add(action);
			}
		}
		return events;
	}

	/**
	 * Returns null when the sub name is not among the main entity's entities, because Map.get
	 * finds nothing.
	 */
	static EntityType loadEntity(String name) {
		int i = name.indexOf('.');
		if (i < 0) {// 主实体
			return EntityMetadataCache.getDataEntityType(name);
		} else {// 子单据体
			MainEntityType entity = EntityMetadataCache.getDataEntityType(name.substring(0, i));
			String subname = name.substring(i + 1);
			return entity.getAllEntities().get(subname);
		}
	}

	/**
	 * Example: alias "t_order" with route key "scm" gives table_name "T_ORDER@SCM". With no route
	 * key it gives just "T_ORDER".
	 */
	private static void setBasics(String name, EntityType entityType, Map<String, Object> entityMap) {
		String tableName = entityType.getAlias();

		String dbRouteKey = D.s(entityType.getDBRouteKey());
		if (dbRouteKey != null)
			tableName += ("@" + dbRouteKey);

		entityMap.put("table_name", tableName.toUpperCase());
		entityMap.put("full_name", name);
		// Dotted sub-entity names are replaced by a mur32 hash of the full name, while full_name
		// keeps the dotted form.
		entityMap.put(PROP_NAME, name.contains(".") ? Hash.mur32(new Object[] { name }) : name);
		entityMap.put(PROP_TYPE, "ENTITY");

		String title = getTitle(entityType);
		entityMap.put("title", title);
	}

	/**
	 * Climbs getParent to the root. A root uses its own display name; any other entity gets
	 * "RootDisplay.OwnDisplay", so intermediate levels are left out of the title.
	 */
	static String getTitle(EntityType entityType) {
		IDataEntityType parent = entityType;
		while (parent.getParent() != null)
			parent = parent.getParent();
		String title;
		if (parent == entityType)
			title = entityType.getDisplayName().toString();
		else
			title = parent.getDisplayName() + "." + entityType.getDisplayName();
		return title;
	}

	/**
	 * Both name and full_name hold the raw input, unhashed, and error_stack carries the Throwable
	 * object itself.
	 */
	private static Map<String, Object> handlerError(String name, Throwable e) {
		Map<String, Object> entityMap = new HashMap<String, Object>();
		entityMap.put("full_name", name);
		entityMap.put(PROP_NAME, name);
		entityMap.put(PROP_TYPE, "ENTITY");
		entityMap.put("error_stack", e);
		return entityMap;
	}

	private static List<Map<String, Object>> getProperties(IDataEntityType entityType) {
		DataEntityPropertyCollection entityPropertyCollection = entityType.getProperties();
		// For a sub-entity this becomes "root.sub" before being handed to each property's Setter;
		// a root keeps its own name.
		String parentEntityName = entityType.getName();

		IDataEntityType parent = entityType;
		while (parent.getParent() != null)
			parent = parent.getParent();
		if (parent != entityType)
			parentEntityName = parent.getName() + "." + parentEntityName;

		List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();

		for (IDataEntityProperty prop : entityPropertyCollection) {
			String name = prop.getName();
			// For example, "customer_id" is dropped when a sibling "customer" is base data or a
			// bill reference.
			if (isBaseDataId(name, entityPropertyCollection) || "multilanguagetext".equals(prop.getName()))
				continue;// 跳过基础资料的xxx_id属性及多语言文本

			// Entry properties are kept even without a column alias, while any other property
			// lacking an alias is skipped.
			if (!(prop instanceof EntryProp) && D.s(prop.getAlias()) == null)
				continue;

			Map<String, Object> map = new HashMap<String, Object>(16);
			// Ordinals are zero-based, so the first property gets index 1.
			map.put(PROP_INDEX, prop.getOrdinal() + 1);
			map.put(PROP_NAME, prop.getName());
			map.put("is_primary_key", Boolean.FALSE);
			map.put("is_nullable", Boolean.TRUE);
			map.put("data_schema", "");
			map.put("remark", "");
			map.put(PROP_LABEL, prop.getDisplayName() == null ? "" : prop.getDisplayName().getLocaleValue());

			// The defaults above are placed first and then passed to the Setter PropSetterFactory
			// gives for this property, together with the parent name and property name.
			Setter setter = PropSetterFactory.createSetter(prop);
			setter.setSchema(map, parentEntityName, prop.getName());

			properties.add(map);
		}

		List<Map<String, Object>> panels = getAttachmentPanel(entityType);
		properties.addAll(panels);

		return properties;
	}

	/**
	 * Strips the three-character "_id" suffix and looks up that sibling. A name like "order_id"
	 * with no sibling "order" is not treated as an id.
	 */
	private static boolean isBaseDataId(String name, DataEntityPropertyCollection collection) {
		if (name.endsWith("_id")) {
			String substring = name.substring(0, name.length() - 3);
			IDataEntityProperty property = collection.get(substring);
			return property instanceof BasedataProp || property instanceof RefBillProp;
		}
		return false;
	}

	/**
	 * Only main entities get attachment panels. Each panel key becomes a pseudo-property with
	 * fixed index 100, data_type ENTRIES and schema bos_attachment, appended after the real
	 * properties.
	 */
	private static List<Map<String, Object>> getAttachmentPanel(IDataEntityType entityType) {
		if (!(entityType instanceof MainEntityType))
			return Collections.emptyList();

		String entity = entityType.getName();

		List<String> keys = AttachmentUtil.getAttachmentPanelKeys(entity);
		if (CollectionUtils.isEmpty(keys))
			return Collections.emptyList();

		List<Map<String, Object>> panels = new ArrayList<Map<String, Object>>(keys.size());
		for (String key : keys) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(PROP_INDEX, 100);
			map.put(PROP_NAME, key);
			map.put("is_primary_key", Boolean.FALSE);
			map.put("is_nullable", Boolean.TRUE);
			map.put("data_schema", "bos_attachment");
			map.put("remark", "");
			map.put(PROP_LABEL, ResManager.loadKDString("附件面板", "EntityInfo_4", "isc-iscb-platform-core", new Object[0]));
			map.put("data_type", "ENTRIES");
			panels.add(map);
		}
		return panels;
	}

	/**
	 * Sub-entities get no actions. An operation is listed only if its "type" is a key in
	 * actionTypes; the mapped value becomes the action type and the operation key becomes its
	 * name.
	 */
	static List<Map<String, Object>> getOperations(EntityType entityType) {
		if (!(entityType instanceof MainEntityType))
			return Collections.emptyList();

		// The request language picks which localized operation name becomes the label, with zh_CN
		// as fallback.
		String locale = D.s(RequestContext.get().getLang());
		List<Map<String, Object>> actionList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityType.getName());
		for (Map<String, Object> op : ops) {
			String type = actionTypes.get(D.s(op.get(PROP_TYPE)));
			if (type != null) {
				Map<String, Object> action = new HashMap<String, Object>();
				// The index is read before adding, so indexes run 1, 2, 3 across real and virtual
				// actions alike.
				action.put(PROP_INDEX, actionList.size() + 1);
				action.put(PROP_NAME, String.valueOf(op.get("key")));
				action.put(PROP_TYPE, type);
				Map<?, ?> name = (Map<?, ?>) op.get("name");
				action.put(PROP_LABEL, getLocaleValue(name, locale));
				actionList.add(action);

				// The check is on the operation key, not its type. Example: ops submit, save,
				// audit give submit 1, save 2, _INSERT 3, _UPDATE 4, audit 5.
				if (String.valueOf(op.get("key")).equals("save")) {
					addVirtualActions(actionList);
					// The save action is already in the list, so relabelling it after the virtual
					// actions are added still updates that entry.
					action.put(PROP_LABEL, String.format(ResManager.loadKDString("%s(新增+修改)", "EntityInfo_9",
							"isc-iscb-platform-core", new Object[0]), getLocaleValue(name, locale)));
				}
			}
		}
		return actionList;
	}

	/**
	 * Falls back to the zh_CN entry when the requested locale is missing or D.s yields null; if
	 * both are absent the result is null.
	 */
	private static String getLocaleValue(Map<?, ?> name, String locale) {
		String value = D.s(name.get(locale));
		if (value != null)
			return value;
		return D.s(name.get("zh_CN"));
	}

	/**
	 * Each index is taken after the previous add, so _INSERT and _UPDATE get consecutive numbers
	 * right after save.
	 */
	private static void addVirtualActions(List<Map<String, Object>> actionList) {
		Map<String, Object> insertAction = new HashMap<String, Object>();
		insertAction.put(PROP_INDEX, actionList.size() + 1);
		insertAction.put(PROP_NAME, TableAction._INSERT.name());
		insertAction.put(PROP_TYPE, TableAction._INSERT.name());
		insertAction.put(PROP_LABEL, ResManager.loadKDString("新增", "EntityInfo_6", "isc-iscb-platform-core", new Object[0]));
		actionList.add(insertAction);

		Map<String, Object> updateAction = new HashMap<String, Object>();
		updateAction.put(PROP_INDEX, actionList.size() + 1);
		updateAction.put(PROP_NAME, TableAction._UPDATE.name());
		updateAction.put(PROP_TYPE, TableAction._UPDATE.name());
		updateAction.put(PROP_LABEL, ResManager.loadKDString("修改", "EntityInfo_7", "isc-iscb-platform-core", new Object[0]));
		actionList.add(updateAction);
	}

	/**
	 * Maps an operation type id to one of "save", "delete", "insert" or "update". It and logger
	 * are declared above the static block, so both are initialized before that block fills and
	 * logs with them.
	 */
	private static final Map<String, String> actionTypes = new HashMap<String, String>();

	private static Log logger = LogFactory.getLog(EntityInfo.class);

	static {
		actionTypes.put("save", "save");
		actionTypes.put("submit", ACTION_TYPE_UPDATE);
		actionTypes.put("unsubmit", ACTION_TYPE_UPDATE);
		actionTypes.put("audit", ACTION_TYPE_UPDATE);
		actionTypes.put("unaudit", ACTION_TYPE_UPDATE);
		actionTypes.put("delete", "delete");
		actionTypes.put("enable", ACTION_TYPE_UPDATE);
		actionTypes.put("disable", ACTION_TYPE_UPDATE);
		actionTypes.put("invalid", ACTION_TYPE_UPDATE);
		actionTypes.put("valid", ACTION_TYPE_UPDATE);
		actionTypes.put("donothing", ACTION_TYPE_UPDATE);
		actionTypes.put("scmcgenlotnum", ACTION_TYPE_UPDATE);
		actionTypes.put("scmcgensnnum", ACTION_TYPE_UPDATE);
		actionTypes.put("runscript", ACTION_TYPE_UPDATE);
		actionTypes.put("assign", ACTION_TYPE_UPDATE);
		actionTypes.put("unassign", ACTION_TYPE_UPDATE);
		actionTypes.put("statusconvert", ACTION_TYPE_UPDATE);
		actionTypes.put("parametersave", ACTION_TYPE_UPDATE);
		actionTypes.put("reset", ACTION_TYPE_UPDATE);
		actionTypes.put("cooperation", ACTION_TYPE_UPDATE);
		actionTypes.put("tracevoucher", ACTION_TYPE_UPDATE);
		actionTypes.put("generatevoucher", ACTION_TYPE_UPDATE);
		actionTypes.put("deletevoucher", ACTION_TYPE_UPDATE);
		actionTypes.put("closeinit", ACTION_TYPE_UPDATE);
		actionTypes.put("anticloseinit", ACTION_TYPE_UPDATE);
		actionTypes.put("closeperiod", ACTION_TYPE_UPDATE);
		actionTypes.put("anticloseperiod", ACTION_TYPE_UPDATE);
		actionTypes.put("fi_archive", ACTION_TYPE_UPDATE);
		actionTypes.put("refi_archive", ACTION_TYPE_UPDATE);
		actionTypes.put("assigntask", ACTION_TYPE_UPDATE);
		actionTypes.put("generatefincard", ACTION_TYPE_UPDATE);
		actionTypes.put("deletefincard", ACTION_TYPE_UPDATE);
		actionTypes.put("reciprocal_writeoff", ACTION_TYPE_UPDATE);
		actionTypes.put("checkstatus", ACTION_TYPE_UPDATE);
		actionTypes.put("dataupgrade", ACTION_TYPE_UPDATE);
		actionTypes.put("datacollect", ACTION_TYPE_UPDATE);
		// These keys apply only to operations whose type is literally the _INSERT or _UPDATE name.
		actionTypes.put(TableAction._INSERT.name(), "insert");
		actionTypes.put(TableAction._UPDATE.name(), ACTION_TYPE_UPDATE);
		actionTypes.put("pushandsave", ACTION_TYPE_UPDATE);

		// Every further entity operation type known to OperationTypeCache is mapped to update, but
		// the containsKey check keeps the explicit entries above. If loading fails, only a warning
		// is logged and the fixed table is used alone.
		try {
			Set<String> ops = OperationTypeCache.loadAll().getOpTypes().stream().map(OperationType::getId)
					.collect(Collectors.toSet());
			for (String op : ops) {
				if (!actionTypes.containsKey(op) && OperationTypeCache.isEntityOperation(op)) {
					actionTypes.put(op, ACTION_TYPE_UPDATE);
				}
			}
		} catch (Exception e) {
			logger.warn("获取通用操作列表失败", e);
		}
	}

}
