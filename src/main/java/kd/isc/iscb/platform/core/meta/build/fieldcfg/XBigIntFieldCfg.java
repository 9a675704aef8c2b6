/*
 * Builds and refreshes a big-integer field from the integer configuration. It reuses that
 * configuration's list column and its default value, which starts at zero unless set.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.Field;

public class XBigIntFieldCfg extends XIntegerFieldCfg {
	@Override
	public Field<?> createField() {
		BigIntField f = new BigIntField();
		setFieldCommonProps(f);
		f.setDefValue(getDefValue());
		return f;
	}

	@Override
	public void updateField(Field<?> field) {
		BigIntField f = (BigIntField) field;
		updateFieldCommonProps(f);
		f.setDefValue(getDefValue());
	}

}
