// Stand-in for the Cosmic platform's metadata model: FilterColumnAp, a plain bean of the members the designer code sets.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ControlAp;

public class FilterColumnAp extends ControlAp<FilterColumnAp> {
	private String fieldName;

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
