// Stand-in for the Cosmic platform's metadata model: TimeListColumnAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.list;

public class TimeListColumnAp extends ListColumnAp {
}
