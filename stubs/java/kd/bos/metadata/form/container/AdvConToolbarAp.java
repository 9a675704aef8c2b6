// Stand-in for the Cosmic platform's metadata model: AdvConToolbarAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConToolbarAp extends ControlAp<AdvConToolbarAp> {
}
