// Stand-in for the Cosmic platform's metadata model: an entry of an entity (its own table), a plain bean.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity extends EntityItem<EntryEntity> {
	private LocaleString name;
	private String parentId;
	private String tableName;
	private int defaultRows;

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setDefaultRows(int defaultRows) {
		this.defaultRows = defaultRows;
	}
}
