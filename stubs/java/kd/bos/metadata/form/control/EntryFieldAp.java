// Stand-in for the Cosmic platform's metadata model: EntryFieldAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
