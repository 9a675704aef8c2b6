/*
 * Converts a value by looking it up among the constant items of the rule's lookup table.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 常量对照表：规则的对照表（isc_const_lookup_table）中键为源值的值
 */
public class ConstLookupTable extends AbstractValueConversionRule {
	public ConstLookupTable(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
	}

	@Override
	public Object cast(String src) {
		// The items are scanned on every call, and with duplicate keys the first one wins.
		for (DynamicObject item : cfg.getDynamicObject("lookup_table").getDynamicObjectCollection("items")) {
			// The comparison uses equals, so it is case-sensitive and a null source never matches,
			// giving null.
			if (item.getString("key").equals(src)) {
				return item.get("value");
			}
		}
		return null;
	}
}
