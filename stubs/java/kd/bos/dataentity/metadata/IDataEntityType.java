// Stand-in for the Cosmic platform's entity type contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	/** The table of the entity. */
	String getAlias();

	DataEntityPropertyCollection getProperties();

	IDataEntityType getParent();

	LocaleString getDisplayName();
}
