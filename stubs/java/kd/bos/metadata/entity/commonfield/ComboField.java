// Stand-in for the Cosmic platform's metadata model: ComboField, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<ComboField> {
	private String defValue;
	private List<ComboItem> items;

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public void setItems(List<ComboItem> items) {
		this.items = items;
	}
}
