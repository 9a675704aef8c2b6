// Stand-in for the Cosmic platform's property kinds: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}
