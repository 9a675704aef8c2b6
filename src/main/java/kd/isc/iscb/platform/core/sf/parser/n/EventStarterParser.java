/*
 * Handles the event start node by storing an EventStarter on the flow. The EventStarter carries
 * the variable that receives the pushed event data, and the node itself gets no application.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 事件启动节点：事件推送的数据放入变量（var_name）
 */
public class EventStarterParser implements NodeParser {
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// Set on the flow builder rather than on the node, where ServiceFlowParser.getStarter
		// reads it back from the built Flow.
		node.getFlowBuilder().setAttribute(ServiceFlowParser.STARTER, new EventStarter(D.s(item.get("var_name"))));
	}

	public static class EventStarter implements FlowStarter {
		private final String varName;

		EventStarter(String varName) {
			this.varName = varName;
		}

		public String getVarName() {
			return varName;
		}
	}
}
