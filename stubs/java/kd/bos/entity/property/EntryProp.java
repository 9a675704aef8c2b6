// Stand-in for the Cosmic platform's property kinds: an entry (child rows).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return getItemType();
	}
}
