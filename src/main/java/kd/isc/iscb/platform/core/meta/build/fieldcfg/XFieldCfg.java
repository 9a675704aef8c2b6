/*
 * Base for the field configurations that turn a field description into platform metadata: a data
 * field through createField/updateField, a form or entry element through
 * createFieldAps/createEntryFieldAps, and optional list and filter columns. Every element built
 * here takes its id from this instance, so the field and its form element point at each other by
 * that one id. Creation writes the identity (id, key, column name), while the update paths rewrite
 * only display and input settings.
 */
package kd.isc.iscb.platform.core.meta.build.fieldcfg;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.ListColumnAp;

public abstract class XFieldCfg {
	/**
	 * Generated once per instance unless replaced through setId; the field and both element kinds
	 * reuse it.
	 */
	private String id = Uuid16.create().toString();
	private String key;
	private String tableFieldKey;
	private LocaleString name;
	private int index;
	private boolean mustInput;
	private boolean hidden;
	/**
	 * Comma-separated form states; by default the field shows in all of them and is locked in
	 * submit and audit.
	 */
	private String visible = "init,new,edit,view,submit,audit";
	private String lock = "submit,audit";
	private boolean fireUpdEvt;
	private boolean showInList;
	private boolean showInSearch;
	/**
	 * Read through getListColumnKey and getSearchColumnKey, where null means the built-in prefix.
	 */
	private String listColumnPreKey;//列表列名称前缀（默认isc_l）
	private String SearchColumnPreKey;//全文搜索条件前缀（默认isc_s）

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	public boolean isFireUpdEvt() {
		return fireUpdEvt;
	}

	public void setFireUpdEvt(boolean fireUpdEvt) {
		this.fireUpdEvt = fireUpdEvt;
	}

	protected void setFieldCommonProps(Field<?> f) {
		f.setId(getId());
		f.setKey(getKey());
		f.setName(getName());
		f.setFieldName(getTableFieldKey());
		f.setMustInput(isMustInput());
	}

	/**
	 * Only name and required flag change, so the id, key and database column set at creation stay
	 * as they were.
	 */
	protected void updateFieldCommonProps(Field<?> f) {
		f.setName(getName());
		f.setMustInput(isMustInput());
	}

	public boolean isShowInList() {
		return showInList;
	}

	public String getTableFieldKey() {
		// Without an explicit column the name is derived from the key: key amount gives fk_amount,
		// and a null key gives fk_null.
		if (this.tableFieldKey == null)
			return "fk_" + getKey();
		else
			return this.tableFieldKey;
	}

	public void setTableFieldKey(String tableFieldKey) {
		this.tableFieldKey = tableFieldKey;
	}

	public void setShowInList(boolean showInList) {
		this.showInList = showInList;
	}

	public String getListColumnKey() {
		// Key amount with no prefix gives isc_lamount; a custom prefix replaces isc_l entirely.
		if (this.listColumnPreKey == null)
			return "isc_l" + key;
		else
			return this.listColumnPreKey + key;
	}
	
	public void setListColumnPreKey(String listColumnPreKey) {
		this.listColumnPreKey = listColumnPreKey;
	}

	public String getSearchColumnKey() {
		// Same scheme with isc_s: key amount gives isc_samount.
		if (this.SearchColumnPreKey == null)
			return "isc_s" + key;
		else
			return this.SearchColumnPreKey + key;
	}
	
	public void setSearchColumnPreKey(String SearchColumnPreKey) {
		this.SearchColumnPreKey = SearchColumnPreKey;
	}
	
	public boolean isShowInSearch() {
		// Both conditions must hold. The base canFastSearch answers false, so a subclass that does
		// not override it is never shown in search whatever the flag says.
		return showInSearch && canFastSearch();
	}

	public void setShowInSearch(boolean showInSearch) {
		this.showInSearch = showInSearch;
	}

	public abstract ListColumnAp getListColumnAp(String parentViewId);

	public FilterColumnAp getFilterColumnAp(String parentViewId) {
		// The base gives no filter column; callers receive null unless a subclass overrides this.
		return null;
	}

	public abstract Field<?> createField();

	public abstract void updateField(Field<?> field);

	public FieldAp createFieldAps(String parentId) {
		FieldAp fieldAps = new FieldAp();
		fieldAps.setId(getId());
		// The element id and field id are the same value, which binds this element to the field
		// that setFieldCommonProps stamped with getId().
		fieldAps.setFieldId(getId());
		fieldAps.setKey(getKey());
		fieldAps.setParentId(parentId);
		updateFieldAps(fieldAps);
		return fieldAps;
	}

	public void updateFieldAps(FieldAp fieldAps) {
		fieldAps.setInvisible(isHidden());
		fieldAps.setName(getName());
		fieldAps.setIndex(getIndex());
		fieldAps.setVisible(getVisible());
		fieldAps.setLock(getLock());
	}

	public void updateEntryFieldAps(EntryFieldAp fieldAps) {
		// A null element is ignored without error.
		if (fieldAps != null) {
			fieldAps.setName(getName());
			fieldAps.setIndex(getIndex());
			fieldAps.setVisible(getVisible());
			fieldAps.setLock(getLock());
			fieldAps.setInvisible(isHidden());
		}
	}

	public EntryFieldAp createEntryFieldAps(String parentId) {
		EntryFieldAp fieldAps = new EntryFieldAp();
		fieldAps.setId(getId());
		// Reads back the id just set, so it equals getId().
		fieldAps.setFieldId(fieldAps.getId());
		fieldAps.setKey(getKey());
		fieldAps.setParentId(parentId);
		updateEntryFieldAps(fieldAps);
		return fieldAps;
	}

	public boolean canFastSearch() {
		return false;
	}

}
