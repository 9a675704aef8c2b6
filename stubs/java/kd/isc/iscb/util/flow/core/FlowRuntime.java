// Replacement for ISC's utility module: a running flow: its variables, where it is, whether it waits (for a time or
// an event), has ended or was terminated, and properties kept with it. save() gives its state as data and
// load(flow, state) makes it again, so that a flow can go on in another job.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class FlowRuntime {
	private static final String RUNNING = "R", WAITING = "W", CLOSED = "C", TERMINATED = "T";

	private final long id;
	private final Flow flow;
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();
	private Map<String, Object> properties = new HashMap<String, Object>();
	private Map<String, Map<String, Object>> nodeProperties = new HashMap<String, Map<String, Object>>();
	private final Map<String, Object> transientProperties = new HashMap<String, Object>();
	private int position;
	private String status = RUNNING;
	private String waitEvent;
	private String waitVariable;
	private long wakeTime;
	private Object loggerLevel;

	private FlowRuntime(long id, Flow flow) {
		this.id = id;
		this.flow = flow;
	}

	/** A new runtime of the flow with its inputs, in the order of the flow's input variables. */
	public static FlowRuntime create(long id, Flow flow, Object[] inputs) {
		FlowRuntime runtime = new FlowRuntime(id, flow);
		List<? extends Variable> vars = flow.getInputVariables();
		for (int i = 0; i < vars.size(); i++) {
			runtime.variables.put(vars.get(i).getName(), inputs != null && i < inputs.length ? inputs[i] : null);
		}
		return runtime;
	}

	@SuppressWarnings("unchecked")
	public static FlowRuntime load(long id, Flow flow, Map<String, Object> state) {
		FlowRuntime runtime = new FlowRuntime(id, flow);
		runtime.variables = new LinkedHashMap<String, Object>((Map<String, Object>) state.get("variables"));
		runtime.properties = new HashMap<String, Object>((Map<String, Object>) state.get("properties"));
		for (Map.Entry<String, Object> e : ((Map<String, Object>) state.get("nodes")).entrySet()) {
			runtime.nodeProperties.put(e.getKey(), new HashMap<String, Object>((Map<String, Object>) e.getValue()));
		}
		runtime.position = D.i(state.get("position"));
		runtime.status = D.s(state.get("status"));
		runtime.waitEvent = D.s(state.get("waitEvent"));
		runtime.waitVariable = D.s(state.get("waitVariable"));
		runtime.wakeTime = D.l(state.get("wakeTime"));
		return runtime;
	}

	public Map<String, Object> save() {
		Map<String, Object> state = new LinkedHashMap<String, Object>();
		state.put("variables", variables);
		state.put("properties", properties);
		state.put("nodes", nodeProperties);
		state.put("position", position);
		state.put("status", status);
		state.put("waitEvent", waitEvent);
		state.put("waitVariable", waitVariable);
		state.put("wakeTime", wakeTime);
		return state;
	}

	/** Runs the nodes from where the flow is until it ends or a node makes it wait. */
	public void run() {
		if (isClosed() || isWaiting()) {
			return;
		}
		List<ProcessElement> nodes = flow.getNodes();
		while (position < nodes.size()) {
			ProcessElement node = nodes.get(position);
			Execution e = new Execution(this, node);
			for (Application application : node.applications) {
				application.invoke(e);
			}
			position++;
			if (isWaiting()) {
				return;
			}
		}
		status = CLOSED;
	}

	void waitFor(String event, String varName, long time) {
		status = WAITING;
		waitEvent = event;
		waitVariable = varName;
		wakeTime = time;
	}

	/** The flow goes on after its wait (the waited event did not come, or its time came). */
	public void resume() {
		if (isWaiting()) {
			status = RUNNING;
			waitEvent = null;
			waitVariable = null;
			wakeTime = 0;
		}
	}

	/** Brings an event: a flow waiting for it takes its data and goes on; false when it does not wait for it. */
	public boolean signal(String event, Object data) {
		if (!isWaiting() || event == null || !event.equals(waitEvent)) {
			return false;
		}
		if (waitVariable != null) {
			variables.put(waitVariable, data);
		}
		resume();
		return true;
	}

	/** Ends the flow where it is; the node it is at hears ON_TERMINATED. */
	public void terminate() {
		if (isClosed()) {
			return;
		}
		List<ProcessElement> nodes = flow.getNodes();
		int current = isWaiting() ? position - 1 : position;
		if (current >= 0 && current < nodes.size()) {
			ProcessElement node = nodes.get(current);
			Execution e = new Execution(this, node);
			for (Listener listener : node.listeners.getOrDefault(Event.ON_TERMINATED, new ArrayList<Listener>())) {
				listener.execute(e);
			}
		}
		status = TERMINATED;
	}

	public boolean isClosed() {
		return CLOSED.equals(status) || TERMINATED.equals(status);
	}

	public boolean isTerminated() {
		return TERMINATED.equals(status);
	}

	public boolean isWaiting() {
		return WAITING.equals(status);
	}

	/** The time the flow waits for (milliseconds): its timer, or the timeout of its event; 0 when none. */
	public long getWakeTime() {
		return wakeTime;
	}

	public String getWaitEvent() {
		return waitEvent;
	}

	/** The values of the output variables, in their order. */
	public Object[] getOutputs() {
		List<? extends Variable> vars = flow.getOutputVariables();
		Object[] outputs = new Object[vars.size()];
		for (int i = 0; i < outputs.length; i++) {
			outputs[i] = variables.get(vars.get(i).getName());
		}
		return outputs;
	}

	public long getId() {
		return id;
	}

	public Flow getFlow() {
		return flow;
	}

	public Object get(String varName) {
		return variables.get(varName);
	}

	public void set(String varName, Object value) {
		variables.put(varName, value);
	}

	Map<String, Object> variables() {
		return variables;
	}

	Map<String, Object> nodeProperties(ProcessElement node) {
		return nodeProperties.computeIfAbsent(String.valueOf(node.getId()), k -> new HashMap<String, Object>());
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getTransientProperty(String name) {
		return transientProperties.get(name);
	}

	public void setTransientProperty(String name, Object value) {
		transientProperties.put(name, value);
	}

	public void setLoggerLevel(Object level) {
		this.loggerLevel = level;
	}

	public Object getLoggerLevel() {
		return loggerLevel;
	}
}
