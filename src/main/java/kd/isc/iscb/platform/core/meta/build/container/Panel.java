/*
 * Mutable description of one form panel and its field configs, used while building form metadata.
 */
package kd.isc.iscb.platform.core.meta.build.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.Uuid16;
import kd.isc.iscb.platform.core.meta.build.fieldcfg.XFieldCfg;

/**
 * 表单中的一个面板：单据头字段面板或分录面板，及其中的字段
 */
public abstract class Panel {
	/**
	 * Each panel gets a new Uuid16 id when created, and there is no setter to change it.
	 */
	private final String id = Uuid16.create().toString();
	private String parentId;
	private String key;
	private LocaleString name;
	private int index;
	private boolean hidden;
	/**
	 * Starts as an empty list; the getter returns the live list, so callers can add fields to it
	 * directly, and setXFields replaces it.
	 */
	private List<XFieldCfg> xFields = new ArrayList<XFieldCfg>();

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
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

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public List<XFieldCfg> getXFields() {
		return xFields;
	}

	public void setXFields(List<XFieldCfg> xFields) {
		this.xFields = xFields;
	}
}
