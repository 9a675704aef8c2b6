// Stand-in for the Cosmic platform's property contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	/** The column of the property. */
	String getAlias();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	/** The position in the properties of the entity type. */
	int getOrdinal();
}
