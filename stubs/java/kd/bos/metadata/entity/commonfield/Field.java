// Stand-in for the Cosmic platform's metadata model: a field of an entity (its column is fieldName).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {
	private LocaleString name;
	private String fieldName;
	private boolean mustInput;
	private String parentId;

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
