// Replacement for ISC's utility module: the variables (inputs, outputs and others) that a flow's nodes may use.
package kd.isc.iscb.util.flow.core;

import java.util.Set;

public class VariableScope {
	private final Set<String> names;

	VariableScope(Set<String> names) {
		this.names = names;
	}

	public boolean contains(String name) {
		return names.contains(name);
	}
}
