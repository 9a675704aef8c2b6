/*
 * Configures an integer field. It keeps its own default, starting at zero, which hides the decimal
 * default. It builds and updates the field without the decimal precision, scale, data scope or
 * null settings.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import java.math.BigDecimal;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;

public class XIntegerFieldCfg extends XDecimalFieldCfg {
	private BigDecimal defValue = BigDecimal.ZERO;

	public BigDecimal getDefValue() {
		return defValue;
	}

	public void setDefValue(BigDecimal defValue) {
		this.defValue = defValue;
	}

	@Override
	public Field<?> createField() {
		IntegerField f = new IntegerField();
		setFieldCommonProps(f);
		f.setDefValue(getDefValue());
		return f;
	}

	@Override
	public void updateField(Field<?> field) {
		IntegerField f = (IntegerField) field;
		updateFieldCommonProps(f);
		f.setDefValue(getDefValue());
	}

}
