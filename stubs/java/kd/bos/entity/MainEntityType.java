// Stand-in for the Cosmic platform's main entity type: the entity and its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> all = new LinkedHashMap<String, EntityType>();
		all.put(getName(), this);
		for (IDataEntityProperty property : getProperties()) {
			if (((DynamicProperty) property).isEntry()) {
				EntityType entry = (EntityType) ((DynamicProperty) property).getItemType();
				all.put(entry.getName(), entry);
			}
		}
		return all;
	}
}
