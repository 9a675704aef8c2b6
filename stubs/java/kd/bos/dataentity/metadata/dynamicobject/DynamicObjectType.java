// Stand-in for the Cosmic platform's entity type: a name, its table and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private String name;
	private String alias;
	private LocaleString displayName;
	private IDataEntityType parent;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public void init(String name, String alias, String displayName, IDataEntityType parent) {
		this.name = name;
		this.alias = alias;
		this.displayName = new LocaleString(displayName == null ? name : displayName);
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getPrimaryKey() {
		return properties.get(0);
	}

	/** The property named by the first part of a path, also for "x_id" of a reference x. */
	public DynamicProperty findProperty(String name) {
		IDataEntityProperty property = properties.get(name);
		if (property == null && name.toLowerCase().endsWith("_id")) {
			property = properties.get(name.substring(0, name.length() - 3));
		}
		return (DynamicProperty) property;
	}
}
