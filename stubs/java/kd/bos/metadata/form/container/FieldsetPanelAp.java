// Stand-in for the Cosmic platform's metadata model: FieldsetPanelAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldsetPanelAp extends ControlAp<FieldsetPanelAp> {
	private boolean collapsible;
	private String backColor;
	private Style style;
	private int grow;
	private int shrink;
	private boolean invisible;

	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public void setGrow(int grow) {
		this.grow = grow;
	}

	public void setShrink(int shrink) {
		this.shrink = shrink;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
	}
}
