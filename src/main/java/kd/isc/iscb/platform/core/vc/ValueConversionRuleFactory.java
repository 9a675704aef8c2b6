/*
 * Builds value conversion rules from their configuration and runs them with fallbacks and error
 * reporting. getRule picks the implementation from rule_type. It wraps that rule in
 * ValueConversionRuleProxy when both connections use the same dblinks as the rule's own data
 * sources, and in ValueConversionRuleProxy2, which carries the dblink pair, otherwise. run calls
 * innerRun, which tries rule.cast, then the configured default value, then returns "" for null
 * input, and otherwise throws a ValueConversionException about the empty result. Each run's
 * elapsed time is recorded against the rule config.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ValueConversionRuleFactory {

	private static final String FIELD_NUMBER = "number";

	/**
	 * Looks up the mapping value for a rule id and input through MapDataUtil, without building a
	 * rule object.
	 */
	public static Object test(long ruleId, String value) {
		return MapDataUtil.findMappingValue(ruleId, value);
	}

	/**
	 * An unknown rule_type throws UnsupportedOperationException before either connection's config
	 * is read.
	 */
	public static ValueConversionRule getRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		String type = cfg.getString("rule_type");
		ValueConversionRule rule = null;
		// 手动映射表
		if ("mapping".equals(type)) {
			rule = new ManualMappingRule(cfg, src, tar);
		} else if ("auto".equals(type)) {
			rule = new AutoMappingRule(cfg, src, tar);
		} else if ("sql".equals(type)) {
			rule = new SQLRule(cfg, src, tar);
		} else if ("java".equals(type)) {
			rule = new JavaRule(cfg, src, tar);
		} else if ("tlb".equals(type)) {
			rule = new ConstLookupTable(cfg, src, tar);
		} else if ("composite".equals(type)) {
			rule = new CompositeRule(cfg, src, tar);
		} else if ("script".equals(type)) {
			rule = new ScriptRule(cfg, src, tar);
		} else {
			throw new UnsupportedOperationException("TODO - " + type);
		}

		// The dblink ids are the primary keys of the two connections' configs, converted to long
		// by D.l.
		long srcDblinkId = D.l(src.getConfig().getPkValue());
		long tarDblinkId = D.l(tar.getConfig().getPkValue());
		boolean isDisableRedirect = isDisableRedirect(cfg, srcDblinkId, tarDblinkId);

		if (isDisableRedirect) {
			return new ValueConversionRuleProxy(rule);
		} else {
			return new ValueConversionRuleProxy2(rule, srcDblinkId, tarDblinkId);
		}

	}

	/**
	 * 判断连接的dblink是否与规则自身数据源的dblink一致。
	 */
	private static boolean isDisableRedirect(DynamicObject cfg, long srcDblinkId, long tarDblinkId) {
		// Each data source id stored on the rule is resolved to its dblink; both must match, so
		// connections 10/20 against rule sources 10/30 give false and the dblink-aware proxy is
		// used.
		long ruleSrcDblinkId = DataSource.get(cfg.getLong("source_data_source_id")).getDbLinkId();
		long ruleTarDblinkId = DataSource.get(cfg.getLong("target_data_source_id")).getDbLinkId();

		return srcDblinkId == ruleSrcDblinkId && tarDblinkId == ruleTarDblinkId;
	}

	/**
	 * Any exception from innerRun is passed through castError, so callers only ever see a
	 * ValueConversionException.
	 */
	public static Object run(PropertyAssembler assembler, ValueConversionRule rule, String value) {
		long start = System.currentTimeMillis();
		try {
			return innerRun(rule, value, assembler);
		} catch (Exception e) {
			throw castError(rule, e);
		} finally {
			// Runs on success and on failure alike; the localized title holds the rule name and is
			// trimmed to 400 characters before the time spent is recorded.
			String title = String.format(
					ResManager.loadKDString("值转换规则名称【%s】", "ValueConversionRuleFactory_1",
							"isc-iscb-platform-core", new Object[0]),
					rule.getRuleConfig().getString("name"));
			title = StringUtil.trim(title, 400);
			IscConsumeInfo.recordOnce(start, rule.getRuleConfig(), title);
		}
	}

	/**
	 * An existing ValueConversionException is returned unchanged so its specific message is not
	 * wrapped a second time; any other exception gets a message with the rule number and the
	 * cause's message.
	 */
	private static ValueConversionException castError(ValueConversionRule rule, Exception e) {
		if (e instanceof ValueConversionException) {
			return (ValueConversionException) e;
		}

		String message = String.format(ResManager.loadKDString("转换规则（%1$s)执行失败。原因：%2$s",
				"ValueConversionRuleFactory_2", "isc-iscb-platform-core", new Object[0]),
				rule.getRuleConfig().getString(FIELD_NUMBER), e.getMessage());
		return new ValueConversionException(message, e);
	}

	/**
	 * Order of fallbacks: a non-null cast result, then the default value, then "" when value is
	 * null, else an exception.
	 */
	private static Object innerRun(ValueConversionRule rule, String value, PropertyAssembler assembler) {
		if (value != null) {
			try {
				Object v = rule.cast(value);
				if (v != null) {
					return v;
				}
			} catch (Exception e) {
				// Failures inside cast are reported with the rule number, the rule name and the
				// input value so the rule can be tested with that exact value.
				DynamicObject cfg = rule.getRuleConfig();

				IscBizException err = new ValueConversionException(String.format(ResManager.loadKDString(
						"值转换规则（%1$s：%2$s）执行失败，请使用“%3$s”作为参数值测试该值转换规则获取更多信息或调整该规则。", "ValueConversionRuleFactory_3",
						"isc-iscb-platform-core", new Object[0]), cfg.getString(FIELD_NUMBER), cfg.getString("name"),
						value), e);
				throw err;
			}
		}

		// Reached when value is null or when cast returned null.
		DynamicObject cfg = rule.getRuleConfig();

		// A configured default wins even for null input, because it is checked before the
		// null-value case.
		String default_value = D.s(cfg.get("default_value"));
		if (default_value != null) {
			return parseDefaultValue(value, cfg.getString(FIELD_NUMBER), cfg.getString("name"), default_value);
		}

		if (value == null) {
			return "";
		}

		/*
		 * 转换结果为非空的前提下，才认为转换成功，否则抛错
		 */

		if (assembler != null) {
			// With an assembler, the message also names the target property that would have
			// received the empty result.
			String message = String.format(ResManager.loadKDString(
					"根据转换规则（%1$s：%2$s）对源系统字段值（%3$s）进行转换的结果为“空”，不能作为目标系统字段（%4$s）的赋值。", "ValueConversionRuleFactory_4",
					"isc-iscb-platform-core", new Object[0]), cfg.getString(FIELD_NUMBER), cfg.getString("name"), value,
					assembler.getProperty())
					+ "\r\n" + getExTips();
			throw new ValueConversionException(message);
		}
		String message = String.format(
				ResManager.loadKDString("根据转换规则（%1$s：%2$s）对源系统字段值（%3$s）进行转换的结果为“空”。",
						"ValueConversionRuleFactory_5", "isc-iscb-platform-core", new Object[0]),
				cfg.getString(FIELD_NUMBER), cfg.getString("name"), value) + "\r\n" + getExTips();
		throw new ValueConversionException(message);

	}

	/**
	 * "#{null}" yields "", "#{param}" yields srcValue unchanged, and "#{zero_as_null}" yields ""
	 * for "0" or null but throws for any other value such as "5"; any other text is evaluated as
	 * an expression.
	 */
	public static Object parseDefaultValue(String srcValue, String vcNumber, String vcName, String default_value) {
		if ("#{null}".equals(default_value))
			return "";
		if ("#{param}".equals(default_value)) {
			return srcValue;
		}
		if ("#{zero_as_null}".equals(default_value)) {
			if ("0".equals(srcValue) || srcValue == null) {
				return "";
			}

			throw new ValueConversionException(String.format(
					ResManager.loadKDString(
							"根据转换规则（%1$s：%2$s）对源系统字段值（%3$s）进行转换的结果为“空”，且参数值“%4$s”不为0，未能转为null，转换失败。",
							"ValueConversionRuleFactory_7", "isc-iscb-platform-core", new Object[0]),
					vcNumber, vcName, srcValue, srcValue) + "\r\n" + getExTips());
		}

		try {
			// The expression is built and evaluated with no context objects, so it can only use
			// what it holds itself; any failure is wrapped with the rule number and name.
			return EvaluatorFactory.get(null, default_value, null).eval(null, null, null);
		} catch (Exception e) {
			IscBizException err = new ValueConversionException(String.format(ResManager.loadKDString(
					"值转换规则（%1$s：%2$s）的默认值执行失败，请检查默认值设置。", "ValueConversionRuleFactory_8",
					"isc-iscb-platform-core", new Object[0]), vcNumber, vcName), e);
			throw err;
		}

	}

	/**
	 * Localized troubleshooting text appended to the empty-result messages.
	 */
	public static final String getExTips() {
		return ResManager.loadKDString(
				"解决办法：请检查（1）依赖的基础资料是否已同步；（2）使用的值转换规则是否恰当；（3）值转换规则的实现是否正确，参考资料：help.example/article/45419。",
				"ValueConversionRuleFactory_9", "isc-iscb-platform-core", new Object[0]);
	}
}
