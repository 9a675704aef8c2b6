/*
 * Compiles a custom function's text once and calls it with the script arguments as the $args list;
 * the ScriptContext passed to call is not used.
 */
package kd.isc.iscb.platform.core.fn;

import java.util.Arrays;
import java.util.Collections;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 自定义函数：脚本（script_tag）为一个函数表达式，如 function(a, b) { return a + b; }，调用时传入参数
 */
public class ScriptFunction implements NativeFunction {
	private final String number;
	private final Script script;

	public ScriptFunction(String number, String functionScript) {
		this.number = number;
		// Example: function(a, b) { return a + b; } compiles to (function(a, b) { return a + b;
		// }).apply(null, $args); the parentheses make the text an expression.
		this.script = Script.compile("(" + functionScript + ").apply(null, $args)");
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return script.eval(Collections.singletonMap("$args", Arrays.asList(args)));
	}

	@Override
	public String name() {
		return number;
	}
}
