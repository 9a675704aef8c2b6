// Stand-in for the Cosmic platform's metadata model: AdvConChildPanelAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConChildPanelAp extends ControlAp<AdvConChildPanelAp> {
	private String direction;
	private boolean wrap;
	private String alignItems;

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
	}

	public void setAlignItems(String alignItems) {
		this.alignItems = alignItems;
	}
}
