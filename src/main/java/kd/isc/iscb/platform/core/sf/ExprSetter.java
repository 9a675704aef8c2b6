/*
 * Writes a value into one named variable of a running execution. The name is fixed at
 * construction.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * 赋值给流程变量
 */
public class ExprSetter {
	private final String varName;

	public ExprSetter(String varName) {
		this.varName = varName;
	}

	public void set(Execution e, Object value) {
		e.set(varName, value);
	}
}
