// Stand-in for the Cosmic platform's metadata model: TextField, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
	private int maxLength;
	private String defValue;

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}
}
