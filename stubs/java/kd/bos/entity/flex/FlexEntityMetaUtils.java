// Stand-in for the Cosmic platform's flex metadata: a flex data type with its id.
package kd.bos.entity.flex;

import java.util.List;

import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.LongProp;

public class FlexEntityMetaUtils {
	public static FlexEntityType getBasedataPropFlexEntityType(String entity, String property, int flexTypeId,
			List<Long> flexProperties) {
		FlexEntityType type = new FlexEntityType();
		type.init(entity + "_" + property + "_flex", "t_bd_flexdata", null, null);
		LongProp id = new LongProp();
		id.init("id", "fid", "long", null, null, type);
		type.getProperties().add(id);
		return type;
	}
}
