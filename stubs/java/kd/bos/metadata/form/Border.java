// Stand-in for the Cosmic platform's metadata model: Border, a plain bean of the members the designer code sets.
package kd.bos.metadata.form;

public class Border implements java.io.Serializable {
	private String top;

	public void setTop(String top) {
		this.top = top;
	}
}
