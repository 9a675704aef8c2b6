// Stand-in for the Cosmic platform's metadata model: DecimalListColumnAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.list;

public class DecimalListColumnAp extends ListColumnAp {
}
