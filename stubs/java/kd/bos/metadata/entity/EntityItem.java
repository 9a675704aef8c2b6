// Stand-in for the Cosmic platform's metadata model: an item of an entity (field, entry or the main entity).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {
	protected String id;
	protected String key;

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}
}
