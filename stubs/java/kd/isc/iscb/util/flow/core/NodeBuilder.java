// Replacement for ISC's utility module: builds one node of a flow.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class NodeBuilder {
	private final FlowBuilder flowBuilder;
	final ProcessElement node;

	NodeBuilder(FlowBuilder flowBuilder, ProcessElement node) {
		this.flowBuilder = flowBuilder;
		this.node = node;
	}

	public FlowBuilder getFlowBuilder() {
		return flowBuilder;
	}

	public String getTitle() {
		return node.getTitle();
	}

	public NodeBuilder biz(Application application) {
		node.applications.add(application);
		return this;
	}

	public NodeBuilder listener(Event event, Listener listener) {
		node.listeners.computeIfAbsent(event, e -> new ArrayList<Listener>()).add(listener);
		return this;
	}
}
