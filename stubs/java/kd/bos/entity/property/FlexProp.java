// Stand-in for the Cosmic platform's property kinds: a flex field (a reference to flex data of a base-data property).
package kd.bos.entity.property;

import kd.bos.entity.EntityType;
import kd.bos.entity.FlexEntityType;

public class FlexProp extends BasedataProp {
	private final FlexEntityType flexDataType = new FlexEntityType();

	public int getFlexTypeId() {
		return 0;
	}

	public String getBasePropertyKey() {
		return getRefEntity();
	}

	public EntityType getFlexDataType() {
		if (flexDataType.getName() == null) {
			flexDataType.init("bd_flexdata", "t_bd_flexdata", null, null);
		}
		return flexDataType;
	}

	public boolean isMustInput() {
		return false;
	}
}
