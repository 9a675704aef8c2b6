// Stand-in for the Cosmic platform's property kinds: a big integer field.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
