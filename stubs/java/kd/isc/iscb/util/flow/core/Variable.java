// Replacement for ISC's utility module: a named variable of a flow.
package kd.isc.iscb.util.flow.core;

public class Variable {
	private final String name;

	Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
