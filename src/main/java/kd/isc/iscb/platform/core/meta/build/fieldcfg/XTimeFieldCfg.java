/*
 * Configures a date-time field with a string default and a time list column. The time-zone
 * conversion type is set only in createField, so updateField leaves an existing field's conversion
 * as it is while rewriting the name, required flag and default.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.TimeListColumnAp;

public class XTimeFieldCfg extends XFieldCfg {

	private String timeDefValue;
	
	public ListColumnAp getListColumnAp(String parentViewId){
		// No sequence column type is set on this column.
		ListColumnAp lca = new TimeListColumnAp();
		lca.setId(Uuid16.create().toString());
		lca.setParentId(parentViewId);
		lca.setKey(getListColumnKey());
		lca.setName(getName());
		lca.setListFieldId(getKey());
		return lca;
	}
	
	public Field<?> createField(){
		DateTimeField f = new DateTimeField();
		setFieldCommonProps(f);
		//1：为操作人所在地时区的时间
		f.setTimeZoneTransType(1);
		// The default is passed as a string, null included.
		f.setDefValue(getTimeDefValue());
		return f;		
	}
	
	public void updateField(Field<?> field){
		DateTimeField f = (DateTimeField) field;
		updateFieldCommonProps(f);
		f.setDefValue(getTimeDefValue());
	}

	public String getTimeDefValue() {
		return timeDefValue;
	}

	public void setTimeDefValue(String timeDefValue) {
		this.timeDefValue = timeDefValue;
	}

}
