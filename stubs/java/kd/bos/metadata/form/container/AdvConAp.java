// Stand-in for the Cosmic platform's metadata model: AdvConAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class AdvConAp extends ControlAp<AdvConAp> {
	private boolean collapsible;
	private int grow;
	private int shrink;
	private String backColor;
	private Style style;
	private boolean hidden;

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public void setGrow(int grow) {
		this.grow = grow;
	}

	public void setShrink(int shrink) {
		this.shrink = shrink;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
