// Stand-in for the Cosmic platform's metadata model: CheckBoxField, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
	private boolean defValue;

	public void setDefValue(boolean defValue) {
		this.defValue = defValue;
	}
}
