/*
 * Configures a checkbox field. createField builds a new field with the shared identity properties
 * and the default, updateField rewrites the name, required flag and default on an existing field,
 * and getListColumnAp makes a checkbox list column.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.list.CheckBoxListColumnAp;
import kd.bos.metadata.list.ListColumnAp;

public class XCheckBoxFieldCfg extends XFieldCfg {
	/**
	 * Primitive, so it is false until setDefValue is called. There is no getter; only the two
	 * field methods read it.
	 */
	private boolean defValue;

	
	@Override
	public ListColumnAp getListColumnAp(String parentViewId) {
		CheckBoxListColumnAp lca = new CheckBoxListColumnAp();
		lca.setParentId(parentViewId);
		lca.setId(Uuid16.create().toString());
		lca.setKey(getListColumnKey());
		lca.setName(getName());
		lca.setListFieldId(getKey());
		lca.setSeqColumnType("NotSeq");
		return lca;
	}

	@Override
	public Field<?> createField() {
		CheckBoxField f = new CheckBoxField();
		setFieldCommonProps(f);
		f.setDefValue(defValue);
		return f;
	}

	@Override
	public void updateField(Field<?> field) {
		CheckBoxField f = (CheckBoxField) field;
		updateFieldCommonProps(f);
		f.setDefValue(defValue);
	}

	public void setDefValue(boolean defValue) {
		this.defValue = defValue;
	}

	
}
