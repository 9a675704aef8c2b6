// Stand-in for the Cosmic platform's metadata model: a control of a form (id, key, name, parent control, index).
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
	private String id;
	private String key;
	protected LocaleString name;
	private String parentId;
	private int index;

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

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
