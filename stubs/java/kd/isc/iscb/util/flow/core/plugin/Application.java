// Replacement for ISC's utility module: the work of a flow node.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

public interface Application {
	/** Called once when the flow is built, with the flow's variables. */
	void compile(VariableScope scope);

	void invoke(Execution e);
}
