/*
 * Holds a node value as its source text plus an optional compiled script. get returns the text
 * when no script is present; otherwise it returns the script's result for the execution.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.script.Script;

/**
 * 取值：固定值，或以流程变量计算的表达式
 */
public class ExprGetter {
	private final String text;
	private final Script expr;

	public ExprGetter(String text, Script expr) {
		this.text = text;
		this.expr = expr;
	}

	public Object get(Execution e) {
		return expr == null ? text : expr.eval(e);
	}

	@Override
	public String toString() {
		return text;
	}
}
