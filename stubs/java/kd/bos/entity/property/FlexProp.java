// Stand-in for the Cosmic platform's property kinds: a flex field, a reference to flex data (its entity holds each
// combination of flex values as JSON text in "value") that belongs to a base-data property.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntityMetadataCache;

public class FlexProp extends BasedataProp {
	private String basePropertyKey;

	public int getFlexTypeId() {
		return 0;
	}

	public String getBasePropertyKey() {
		return basePropertyKey;
	}

	public void setBasePropertyKey(String basePropertyKey) {
		this.basePropertyKey = basePropertyKey;
	}

	public EntityType getFlexDataType() {
		return EntityMetadataCache.getDataEntityType(getRefEntity());
	}

	public boolean isMustInput() {
		return false;
	}
}
