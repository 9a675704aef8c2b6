// Stand-in for the Cosmic platform's property kinds: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
