// Replacement for ISC's utility module: builds a flow from its variables, attributes and nodes; the nodes' work is
// compiled with the flow's variables when the flow is built.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.flow.core.plugin.Application;

public class FlowBuilder {
	private final Object id;
	private final String title;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<Variable> inputs = new ArrayList<Variable>();
	private final List<Variable> outputs = new ArrayList<Variable>();
	private final Set<String> variables = new LinkedHashSet<String>();
	private final List<ProcessElement> nodes = new ArrayList<ProcessElement>();

	public FlowBuilder(Object id, String title) {
		this.id = id;
		this.title = title;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void input(String name) {
		inputs.add(new Variable(name));
		variables.add(name);
	}

	public void output(String name) {
		outputs.add(new Variable(name));
		variables.add(name);
	}

	public void variable(String name) {
		variables.add(name);
	}

	public NodeBuilder node(String id, String title) {
		ProcessElement node = new ProcessElement(id, title);
		nodes.add(node);
		return new NodeBuilder(this, node);
	}

	public Flow build() {
		Flow flow = new Flow(id, title, attributes, inputs, outputs, nodes);
		VariableScope scope = new VariableScope(variables);
		for (ProcessElement node : nodes) {
			node.setFlow(flow);
			for (Application application : node.applications) {
				application.compile(scope);
			}
		}
		return flow;
	}
}
