/*
 * Wraps a rule so that every cast first asks ValueConversionCacheManage and saves what the rule
 * returns; all other methods pass straight to the wrapped rule.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 规则的数据源与连接一致时的规则：先取缓存（应用缓存，再数据库缓存），没有时转换并缓存结果
 */
public class ValueConversionRuleProxy implements ValueConversionRule {
	private final ValueConversionRule rule;

	/**
	 * Package-private, so only classes in this package can wrap a rule.
	 */
	ValueConversionRuleProxy(ValueConversionRule rule) {
		this.rule = rule;
	}

	@Override
	public DynamicObject getRuleConfig() {
		return rule.getRuleConfig();
	}

	@Override
	public ConnectionWrapper getSourceConnection() {
		return rule.getSourceConnection();
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return rule.getTargetConnection();
	}

	@Override
	public Object cast(String src) {
		// A null source skips both the cache and the rule.
		if (src == null) {
			return null;
		}
		Object tar = ValueConversionCacheManage.get(rule, src);
		// A null from the cache counts as not cached, so a source that converts to null reaches
		// the wrapped rule on every call, and its null result is still passed to save.
		if (tar == null) {
			tar = rule.cast(src);
			ValueConversionCacheManage.save(rule, src, tar);
		}
		return tar;
	}

	@Override
	public boolean useDbCache() {
		return rule.useDbCache();
	}

	@Override
	public boolean useRedisCache() {
		return rule.useRedisCache();
	}
}
