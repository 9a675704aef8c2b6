/*
 * Converts values through the mapping results stored for this rule.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;

/**
 * 手动映射表：规则的映射结果（源值 -&gt; 目标值）
 */
public class ManualMappingRule extends AbstractValueConversionRule {
	public ManualMappingRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
	}

	@Override
	public Object cast(String src) {
		// The lookup is keyed by this rule record's id, so each rule reads only its own mapping
		// results.
		return MapDataUtil.findMappingValue(cfg.getLong("id"), src);
	}
}
