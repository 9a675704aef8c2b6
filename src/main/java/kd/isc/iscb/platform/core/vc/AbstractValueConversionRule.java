/*
 * Base for value conversion rules: holds the rule configuration record and the source and target
 * connections, so a subclass only implements cast and reads its own settings from cfg.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 值转换规则的配置（isc_value_conver_rule）及源、目标系统连接；db_cache、redis_cache 为是否缓存转换结果
 */
public abstract class AbstractValueConversionRule implements ValueConversionRule {
	/**
	 * Protected so subclasses can read their settings, such as lookup_table, sql, script or
	 * java_class.
	 */
	protected final DynamicObject cfg;
	private final ConnectionWrapper src;
	private final ConnectionWrapper tar;

	protected AbstractValueConversionRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		this.cfg = cfg;
		this.src = src;
		this.tar = tar;
	}

	@Override
	public DynamicObject getRuleConfig() {
		return cfg;
	}

	@Override
	public ConnectionWrapper getSourceConnection() {
		return src;
	}

	@Override
	public ConnectionWrapper getTargetConnection() {
		return tar;
	}

	@Override
	public boolean useDbCache() {
		// Both cache flags are read from cfg on every call, so a change to the same record is seen
		// at once.
		return cfg.getBoolean("db_cache");
	}

	@Override
	public boolean useRedisCache() {
		return cfg.getBoolean("redis_cache");
	}
}
