// Replacement for ISC's utility module: a node of a flow: its work and the listeners of its events.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class ProcessElement {
	private final String id;
	private final String title;
	private Flow flow;
	final List<Application> applications = new ArrayList<Application>();
	final Map<Event, List<Listener>> listeners = new EnumMap<Event, List<Listener>>(Event.class);

	ProcessElement(String id, String title) {
		this.id = id;
		this.title = title;
	}

	void setFlow(Flow flow) {
		this.flow = flow;
	}

	public Object getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Flow getFlow() {
		return flow;
	}
}
