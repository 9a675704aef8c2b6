// Stand-in for the Cosmic platform's metadata model: FastSearchGridViewAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class FastSearchGridViewAp extends ControlAp<FastSearchGridViewAp> {
}
