// Stand-in for the Cosmic platform's metadata model: DateTimeField, a plain bean of the members the designer code sets.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<DateTimeField> {
	private int timeZoneTransType;
	private String defValue;

	public void setTimeZoneTransType(int timeZoneTransType) {
		this.timeZoneTransType = timeZoneTransType;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}
}
