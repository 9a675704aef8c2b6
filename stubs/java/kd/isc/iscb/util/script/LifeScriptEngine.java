// Replacement for ISC's utility module: the engine that tool kits may add elements to. Scripts run on Rhino
// (Script), which needs no further elements, so it holds nothing.
package kd.isc.iscb.util.script;

public final class LifeScriptEngine {
	private LifeScriptEngine() {
	}
}
