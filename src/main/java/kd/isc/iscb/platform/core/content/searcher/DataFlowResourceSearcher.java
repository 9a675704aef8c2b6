/*
 * Searches the fscript_tag column of t_iscx_resource and labels hits with the localized field
 * name.
 */
package kd.isc.iscb.platform.core.content.searcher;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;

public class DataFlowResourceSearcher extends SingleFieldSearcher {

	public DataFlowResourceSearcher(ResourceType resourceType) {
		super(resourceType, "t_iscx_resource", "fscript_tag",
				ResManager.loadKDString("脚本", "DataFlowResourceSearcher_1", "isc-iscb-platform-core"));
	}
}
