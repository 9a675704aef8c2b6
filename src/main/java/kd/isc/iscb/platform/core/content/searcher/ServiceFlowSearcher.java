/*
 * Searches the fscript_tag column of t_isc_service_flow and labels hits with the localized field
 * name.
 */
package kd.isc.iscb.platform.core.content.searcher;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;

public class ServiceFlowSearcher extends SingleFieldSearcher {

	public ServiceFlowSearcher(ResourceType resourceType) {
		super(resourceType, "t_isc_service_flow", "fscript_tag",
				ResManager.loadKDString("脚本", "ServiceFlowSearcher_1", "isc-iscb-platform-core"));
	}
}
