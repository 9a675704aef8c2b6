// Stand-in for the Cosmic platform's property kinds: a text field.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
}
