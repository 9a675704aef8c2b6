// Stand-in for the Cosmic platform's property kinds: a reference to a bill.
package kd.bos.entity.property;

public class RefBillProp extends FieldProp {
}
