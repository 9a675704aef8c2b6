// Stand-in for the Cosmic platform's property kinds: a boolean field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
