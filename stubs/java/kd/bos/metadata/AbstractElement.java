// Stand-in for the Cosmic platform's metadata model: an element of a form or entity, maybe inherited from a template.
package kd.bos.metadata;

public abstract class AbstractElement implements java.io.Serializable {
	private boolean inherit;

	public void setInherit(boolean inherit) {
		this.inherit = inherit;
	}
}
