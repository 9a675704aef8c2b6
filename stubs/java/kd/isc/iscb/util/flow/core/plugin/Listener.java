// Replacement for ISC's utility module: what a flow node does on one of its events.
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Listener {
	void execute(Execution e);
}
