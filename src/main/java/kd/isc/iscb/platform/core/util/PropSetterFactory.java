/*
 * Chooses the Setter that moves a data-object property to and from integration data, by the
 * property's runtime class.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.isc.iscb.platform.core.util.setter.BasedataPropSetter;
import kd.isc.iscb.platform.core.util.setter.EntryPropSetter;
import kd.isc.iscb.platform.core.util.setter.FieldPropSetter;
import kd.isc.iscb.platform.core.util.setter.FlexPropSetter;
import kd.isc.iscb.platform.core.util.setter.Setter;

public class PropSetterFactory {

	/**
	 * The instanceof tests run in order and the first match wins, so a class placed above its
	 * parent class keeps its own setter; every property matching none of them falls to
	 * FieldPropSetter.
	 */
	public static Setter createSetter(IDataEntityProperty prop) {
		if (prop instanceof FlexProp) {
			return new FlexPropSetter((FlexProp) prop);
		}
		if (prop instanceof BasedataProp) {
			return new BasedataPropSetter((BasedataProp) prop);
		}
		if (prop instanceof EntryProp) {
			// The entry setter is built without the property because it reads each row's own
			// property list.
			return new EntryPropSetter();
		}
		return new FieldPropSetter(prop);
	}
}
