/*
 * Turns an expression into an Evaluator that runs it with src, tar and param bound, casting the
 * result to a requested type.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * 表达式（ISC 脚本）的求值器
 */
public class EvaluatorFactory {

	/** 表达式的求值器；functions 为表达式可用的函数（名称 -&gt; 函数），type 为结果的类型，均可为空 */
	public static Evaluator get(Map<String, Object> functions, String expr, Class<?> type) {
		// Compiled once per get call, and every evaluation of the returned Evaluator reuses it;
		// functions are passed only when a map is given.
		final Script script = functions == null ? Script.compile(expr) : Script.compile(expr, functions);
		return (src, tar, param) -> {
			// A fresh map per evaluation keeps one call's variables out of the next.
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("src", src);
			vars.put("tar", tar);
			vars.put("param", param);
			Object value = script.eval(vars);
			// A null result or a null type skips the cast; otherwise Class.cast throws
			// ClassCastException on a mismatch, e.g. type Long with an Integer result.
			return type == null || value == null ? value : type.cast(value);
		};
	}
}
