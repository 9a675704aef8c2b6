// Stand-in for the Cosmic platform's metadata model: IntegerField, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class IntegerField extends Field<IntegerField> {
	private BigDecimal defValue;

	public void setDefValue(BigDecimal defValue) {
		this.defValue = defValue;
	}
}
