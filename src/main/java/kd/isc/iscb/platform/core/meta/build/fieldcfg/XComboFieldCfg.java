/*
 * Configures a drop-down field with a string default and a list of items. createField and
 * updateField both pass the current default and item list onto the field, so an update carries the
 * whole list again. getListColumnAp builds a combo list column.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import java.util.List;

import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.list.ComboListColumnAp;
import kd.bos.metadata.list.ListColumnAp;

public class XComboFieldCfg extends XFieldCfg {
	private String defValue;
	private List<ComboItem> items;

	@Override
	public ListColumnAp getListColumnAp(String parentViewId) {
		ComboListColumnAp lca = new ComboListColumnAp();
		lca.setParentId(parentViewId);
		// A fresh id is made on every call, so two columns built from the same configuration never
		// share an id.
		lca.setId(Uuid16.create().toString());
		lca.setKey(getListColumnKey());
		lca.setName(getName());
		lca.setListFieldId(getKey());
		lca.setSeqColumnType("NotSeq");
		return lca;
	}

	@Override
	public Field<?> createField() {
		ComboField f = new ComboField();
		setFieldCommonProps(f);
		f.setDefValue(getDefValue());
		// The list is handed over as held in this configuration; a null list is passed on as null.
		f.setItems(getItems());
		return f;
	}

	@Override
	public void updateField(Field<?> field) {
		ComboField f = (ComboField) field;
		updateFieldCommonProps(f);
		f.setDefValue(getDefValue());
		f.setItems(getItems());
	}

	public List<ComboItem> getItems() {
		return items;
	}

	public void setItems(List<ComboItem> items) {
		this.items = items;
	}

	public String getDefValue() {
		return defValue;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

}
