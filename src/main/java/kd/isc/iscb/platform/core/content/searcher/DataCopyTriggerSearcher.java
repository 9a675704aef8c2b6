/*
 * Searches the fscript_tag column of t_isc_data_copy_trigger and labels hits with the localized
 * field name.
 */
package kd.isc.iscb.platform.core.content.searcher;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;

public class DataCopyTriggerSearcher extends SingleFieldSearcher {

	public DataCopyTriggerSearcher(ResourceType resourceType) {
		super(resourceType, "t_isc_data_copy_trigger", "fscript_tag",
				ResManager.loadKDString("脚本", "DataCopyTriggerSearcher_1", "isc-iscb-platform-core"));
	}
}
