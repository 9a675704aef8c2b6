// Stand-in for the Cosmic platform's property kinds: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
