/*
 * Builds the child rules once, in the constructor, through ValueConversionRuleFactory from each
 * row's rule reference, with this rule's connections; cast then feeds each result into the next
 * rule.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

/**
 * 组合规则：依次执行各子规则（rules），前一规则的结果为后一规则的源值；某一规则没有结果时为 null
 */
public class CompositeRule extends AbstractValueConversionRule {
	private final List<ValueConversionRule> rules = new ArrayList<ValueConversionRule>();

	public CompositeRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		for (DynamicObject row : cfg.getDynamicObjectCollection("rules")) {
			// Building the children here means a bad child configuration fails when the composite
			// is created, not on the first cast.
			rules.add(ValueConversionRuleFactory.getRule(row.getDynamicObject("rule"), src, tar));
		}
	}

	@Override
	public Object cast(String src) {
		// With no rows the source is returned unchanged: cast("A") gives "A".
		Object value = src;
		for (ValueConversionRule rule : rules) {
			// Each intermediate result goes through D.s because cast takes a String.
			value = rule.cast(D.s(value));
			if (value == null) {
				return null;
			}
		}
		return value;
	}
}
