// Stand-in for the Cosmic platform's property kinds: a long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
