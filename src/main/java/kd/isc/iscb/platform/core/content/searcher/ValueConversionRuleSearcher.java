/*
 * Searches the fdefault_value column of t_isc_value_conver_rule and labels hits with the localized
 * field name.
 */
package kd.isc.iscb.platform.core.content.searcher;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ResourceType;

public class ValueConversionRuleSearcher extends SingleFieldSearcher {

	public ValueConversionRuleSearcher(ResourceType resourceType) {
		super(resourceType, "t_isc_value_conver_rule", "fdefault_value",
				ResManager.loadKDString("默认值", "ValueConversionRuleSearcher_1", "isc-iscb-platform-core"));
	}
}
