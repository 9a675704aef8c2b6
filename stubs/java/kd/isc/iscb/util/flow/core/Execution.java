// Replacement for ISC's utility module: a node's run within a flow runtime. As a map it is the runtime's variables
// (so scripts and templates see them); its properties are the node's own and are kept with the runtime.
package kd.isc.iscb.util.flow.core;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class Execution extends AbstractMap<String, Object> {
	private final FlowRuntime runtime;
	private final ProcessElement define;

	Execution(FlowRuntime runtime, ProcessElement define) {
		this.runtime = runtime;
		this.define = define;
	}

	public FlowRuntime getRuntime() {
		return runtime;
	}

	public ProcessElement getDefine() {
		return define;
	}

	public void set(String varName, Object value) {
		runtime.set(varName, value);
	}

	@Override
	public Object get(Object varName) {
		return runtime.get(String.valueOf(varName));
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return runtime.variables().entrySet();
	}

	public Object getProperty(String name) {
		return runtime.nodeProperties(define).get(name);
	}

	public void setProperty(String name, Object value) {
		runtime.nodeProperties(define).put(name, value);
	}

	/** The flow waits after this node until the time (milliseconds). */
	public void waitUntil(long time) {
		runtime.waitFor(null, null, time);
	}

	/** The flow waits after this node until the event comes (its data goes into the variable), or until the time. */
	public void waitEvent(String event, String varName, long timeout) {
		runtime.waitFor(event, varName, timeout);
	}
}
