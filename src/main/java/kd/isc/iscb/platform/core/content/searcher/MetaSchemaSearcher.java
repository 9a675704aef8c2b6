/*
 * Searches the fscript_tag column of t_isc_metadata_schema and labels hits with the localized
 * field name.
 */
package kd.isc.iscb.platform.core.content.searcher;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;

public class MetaSchemaSearcher extends SingleFieldSearcher {

	public MetaSchemaSearcher(ResourceType resourceType) {
		super(resourceType, "t_isc_metadata_schema", "fscript_tag",
				ResManager.loadKDString("脚本", "MetaSchemaSearcher_1", "isc-iscb-platform-core"));
	}
}
