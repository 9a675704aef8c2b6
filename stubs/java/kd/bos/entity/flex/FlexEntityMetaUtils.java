// Stand-in for the Cosmic platform's flex metadata: a flex data type with its id and value.
package kd.bos.entity.flex;

import java.util.List;

import kd.bos.entity.FlexEntityType;

public class FlexEntityMetaUtils {
	public static FlexEntityType getBasedataPropFlexEntityType(String entity, String property, int flexTypeId,
			List<Long> flexProperties) {
		FlexEntityType type = new FlexEntityType();
		type.init(entity + "_" + property + "_flex", "t_bd_flexdata", null, null);
		return type;
	}
}
