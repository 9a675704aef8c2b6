// Stand-in for the Cosmic platform's metadata model: CheckBoxListColumnAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.list;

public class CheckBoxListColumnAp extends ListColumnAp {
}
