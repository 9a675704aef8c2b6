/*
 * Converts values with a function whose class name is stored in the rule configuration.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * Java 类：规则的 java_class 为转换函数（Function&lt;String, Object&gt;）的实现类
 */
public class JavaRule extends AbstractValueConversionRule {
	private final Function<String, Object> function;

	public JavaRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		// The class is instantiated once, when the rule is built, and that one instance serves
		// every cast.
		this.function = ReflectionUtil.newInstance(cfg.getString("java_class"));
	}

	@Override
	public Object cast(String src) {
		// The function's result is returned unchanged, so a null from it means no conversion.
		return function.apply(src);
	}
}
