// Stand-in for the Cosmic platform's property kinds: a field stored in a column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
}
