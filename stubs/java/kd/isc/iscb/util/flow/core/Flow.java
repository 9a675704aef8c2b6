// Replacement for ISC's utility module: a built flow: its nodes in the order they run, its input, output and other
// variables and its attributes.
package kd.isc.iscb.util.flow.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Flow {
	private final Object id;
	private final String title;
	private final Map<String, Object> attributes;
	private final List<Variable> inputs;
	private final List<Variable> outputs;
	private final List<ProcessElement> nodes;

	Flow(Object id, String title, Map<String, Object> attributes, List<Variable> inputs, List<Variable> outputs,
			List<ProcessElement> nodes) {
		this.id = id;
		this.title = title;
		this.attributes = attributes;
		this.inputs = Collections.unmodifiableList(inputs);
		this.outputs = Collections.unmodifiableList(outputs);
		this.nodes = Collections.unmodifiableList(nodes);
	}

	public Object getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public List<? extends Variable> getInputVariables() {
		return inputs;
	}

	public List<? extends Variable> getOutputVariables() {
		return outputs;
	}

	List<ProcessElement> getNodes() {
		return nodes;
	}
}
