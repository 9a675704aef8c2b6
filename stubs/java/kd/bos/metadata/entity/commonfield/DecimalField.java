// Stand-in for the Cosmic platform's metadata model: DecimalField, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<DecimalField> {
	private int precision;
	private int scale;
	private boolean zeroShow;
	private BigDecimal defValue;
	private String dataScope;
	private boolean noDisplayScaleZero;
	private boolean enableNull;

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setZeroShow(boolean zeroShow) {
		this.zeroShow = zeroShow;
	}

	public void setDefValue(BigDecimal defValue) {
		this.defValue = defValue;
	}

	public void setDataScope(String dataScope) {
		this.dataScope = dataScope;
	}

	public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
		this.noDisplayScaleZero = noDisplayScaleZero;
	}

	public void setEnableNull(boolean enableNull) {
		this.enableNull = enableNull;
	}
}
