// Stand-in for the Cosmic platform's entity type of a bill or an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) getProperties().get(name);
	}

	/** The database route; the stand-in has one database. */
	public String getDBRouteKey() {
		return null;
	}
}
