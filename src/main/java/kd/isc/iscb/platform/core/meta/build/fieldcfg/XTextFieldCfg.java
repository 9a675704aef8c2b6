/*
 * Configures a text field with a maximum length and a string default. Unlike the base,
 * canFastSearch returns true, so isShowInSearch follows the showInSearch flag, and
 * getFilterColumnAp yields a filter column named by the search column key.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.list.ListColumnAp;

public class XTextFieldCfg extends XFieldCfg {
	private int minLength;
	/**
	 * Starts at 50, and setMaxLength keeps the current value for zero or negative input, so the
	 * field always receives a positive length.
	 */
	private int maxLength = 50;
	private String defValue;
	private int editStyle;
	
	public Field<?> createField(){
		TextField f = new TextField();
		setFieldCommonProps(f);
		// Only maximum length and default reach the field; minimum length and edit style stay in
		// this configuration.
		f.setMaxLength(getMaxLength());
		f.setDefValue(getDefValue());
		return f;
	}

	public void updateField(Field<?> field){
		TextField f = (TextField) field;
		updateFieldCommonProps(f);
		f.setMaxLength(getMaxLength());
		f.setDefValue(getDefValue());
	}

	public ListColumnAp getListColumnAp(String parentViewId) {
		ListColumnAp lca = new ListColumnAp();
		lca.setId(Uuid16.create().toString());
		lca.setParentId(parentViewId);
		lca.setKey(getListColumnKey());
		lca.setName(getName());
		lca.setListFieldId(getKey());
		lca.setSeqColumnType("NotSeq");
		return lca;
	}

	@Override
	public FilterColumnAp getFilterColumnAp(String parentViewId) {
		FilterColumnAp fca = new FilterColumnAp();
		fca.setId(Uuid16.create().toString());
		fca.setParentId(parentViewId);
		fca.setKey(getSearchColumnKey());
		fca.setName(getName());
		// The column key carries the search prefix while the field name is the plain key: key
		// title gives column isc_stitle bound to title.
		fca.setFieldName(getKey());
		return fca;
	}

	@Override
	public boolean canFastSearch() {
		return true;
	}

	public int getMinLength() {
		return minLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		if (maxLength > 0)
			this.maxLength = maxLength;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public int getEditStyle() {
		return editStyle;
	}

	public void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}

}
