// Stand-in for the Cosmic platform's property kinds: a reference to base data, holding its id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
	private final LongProp refIdProp = new LongProp();

	/** The referenced entity. */
	public String getBaseEntityId() {
		return getRefEntity();
	}

	/** The property of the referenced id ("x_id"). */
	public LongProp getRefIdProp() {
		if (refIdProp.getName() == null) {
			refIdProp.init(getName() + "_id", getAlias(), "long", null, null, getParent());
		}
		return refIdProp;
	}

	public DynamicObjectType getComplexType() {
		return EntityMetadataCache.getDataEntityType(getRefEntity());
	}
}
