// Stand-in for the Cosmic platform's metadata model: ListGridViewAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListGridViewAp extends ControlAp<ListGridViewAp> {
}
