/*
 * Configures a decimal field with precision, scale, zero display, default, data scope and null
 * handling. createField sets the identity properties and then delegates to updateField, so new and
 * updated fields get the same numeric settings from one place. Without explicit values, precision
 * and scale are 23 and 10, and the decimal list column is built the same way as the other column
 * types.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.list.DecimalListColumnAp;
import kd.bos.metadata.list.ListColumnAp;

public class XDecimalFieldCfg extends XFieldCfg {
	/**
	 * With 23 total digits and 10 after the point, 13 digits remain for the integer part.
	 */
	private int precision = 23;
	private int scale = 10;
	private boolean zeroShow;
	private BigDecimal defValue;
	/**
	 * Passed to the field unchanged, null included.
	 */
	private String dataScope;
	private boolean noDisplayScaleZero;
	private boolean enableNull;

	@Override
	public Field<?> createField() {
		DecimalField f = new DecimalField();
		setFieldCommonProps(f);
		updateField(f); // 精度、小数位、默认值等在新建时也要设置
		return f;
	}

	@Override
	public void updateField(Field<?> field) {
		DecimalField f = (DecimalField) field;
		f.setPrecision(getPrecision());
		f.setScale(getScale());
		f.setZeroShow(zeroShow);
		f.setDefValue(getDefValue());
		f.setDataScope(getDataScope());
		f.setNoDisplayScaleZero(noDisplayScaleZero);
		f.setEnableNull(enableNull);
		// Runs last, so on creation the name and required flag are written a second time with the
		// same values setFieldCommonProps already set.
		updateFieldCommonProps(f);
	}

	@Override
	public ListColumnAp getListColumnAp(String parentViewId) {
		DecimalListColumnAp lca = new DecimalListColumnAp();
		lca.setParentId(parentViewId);
		lca.setId(Uuid16.create().toString());
		lca.setKey(getListColumnKey());
		lca.setName(getName());
		lca.setListFieldId(getKey());
		lca.setSeqColumnType("NotSeq");
		return lca;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isZeroShow() {
		return zeroShow;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}

	public BigDecimal getDefValue() {
		return defValue;
	}

	public void setDefValue(BigDecimal defValue) {
		this.defValue = defValue;
	}

	public String getDataScope() {
		return dataScope;
	}

	public void setDataScope(String dataScope) {
		this.dataScope = dataScope;
	}

	public boolean isNoDisplayScaleZero() {
		return noDisplayScaleZero;
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
		this.noDisplayScaleZero = noDisplayScaleZero;
	}

	public boolean isEnableNull() {
		return enableNull;
	}

	public void setEnableNull(boolean enableNull) {
		this.enableNull = enableNull;
	}
	
}
