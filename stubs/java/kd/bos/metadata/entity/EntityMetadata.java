// Stand-in for the Cosmic platform's metadata model: an entity's metadata; its items start with the main entity.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata implements java.io.Serializable {
	private String id;
	private String parentId;
	private LocaleString name;
	private String key;
	private String modelType;
	private String bizappId;
	private String isv;
	private final List<EntityItem<?>> items = new ArrayList<EntityItem<?>>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public void setBizappId(String bizappId) {
		this.bizappId = bizappId;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public MainEntity getRootEntity() {
		return (MainEntity) items.get(0);
	}

	public List<EntityItem<?>> getItems() {
		return items;
	}
}
