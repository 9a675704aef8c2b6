/*
 * Maps script property access onto a DynamicObject: containsProperty is checked first, so an
 * unknown property reads as null instead of failing, and writing one returns false and leaves the
 * object unchanged.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.core.PropertyAccessor;

/**
 * 脚本中读写单据（DynamicObject）的属性
 */
public class DynamicObjectPropertyAccessor implements PropertyAccessor {
	@Override
	public boolean isFor(Object object) {
		return object instanceof DynamicObject;
	}

	@Override
	public Object get(Object object, String property) {
		DynamicObject o = (DynamicObject) object;
		return o.containsProperty(property) ? o.get(property) : null;
	}

	@Override
	public boolean set(Object object, String property, Object value) {
		DynamicObject o = (DynamicObject) object;
		if (!o.containsProperty(property)) {
			return false;
		}
		o.set(property, value);
		return true;
	}
}
