// Stand-in for the Cosmic platform's metadata model: AdvConSummaryPanelAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConSummaryPanelAp extends ControlAp<AdvConSummaryPanelAp> {
}
