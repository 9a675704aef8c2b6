// Replacement for ISC's utility module: a running piece of work that the debugger shows.
package kd.isc.iscb.util.debugger;

public interface DebuggableRuntime {
	DebuggableResource getResource();
}
