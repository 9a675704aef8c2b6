// Stand-in for the Cosmic platform's metadata model: Style, a plain bean of the members the designer code sets.
package kd.bos.metadata.form;

public class Style implements java.io.Serializable {
	private Margin margin;
	private Border border;

	public void setMargin(Margin margin) {
		this.margin = margin;
	}

	public void setBorder(Border border) {
		this.border = border;
	}
}
