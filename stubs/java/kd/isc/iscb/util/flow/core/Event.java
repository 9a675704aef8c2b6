// Replacement for ISC's utility module: the events of a flow node that listeners hear.
package kd.isc.iscb.util.flow.core;

public enum Event {
	/** The flow was terminated while at the node. */
	ON_TERMINATED
}
