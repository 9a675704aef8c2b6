/*
 * Converts values by evaluating the rule's compiled script with the source value as its only
 * input.
 */
package kd.isc.iscb.platform.core.vc;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.script.Script;

/**
 * 脚本：以源值（变量 value）执行规则的 ISC 脚本，结果为脚本的值
 */
public class ScriptRule extends AbstractValueConversionRule {
	private final Script script;

	public ScriptRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		// Compiling once in the constructor reports script errors when the rule is built and
		// reuses the compiled form on every cast.
		this.script = Script.compile(cfg.getString("script"));
	}

	@Override
	public Object cast(String src) {
		// The script sees only the variable value, which may be null.
		return script.eval(Collections.<String, Object>singletonMap("value", src));
	}
}
