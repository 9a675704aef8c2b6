/*
 * Searches the fscript_tag column of t_isc_data_copy and labels hits with the localized field
 * name.
 */
package kd.isc.iscb.platform.core.content.searcher;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;

public class DataCopySearcher extends SingleFieldSearcher {

	public DataCopySearcher(ResourceType resourceType) {
		super(resourceType, "t_isc_data_copy", "fscript_tag",
				ResManager.loadKDString("脚本", "DataCopySearcher_1", "isc-iscb-platform-core"));
	}
}
