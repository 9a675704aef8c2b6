// Stand-in for the Cosmic platform's metadata model: BigIntField, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class BigIntField extends Field<BigIntField> {
	private BigDecimal defValue;

	public void setDefValue(BigDecimal defValue) {
		this.defValue = defValue;
	}
}
