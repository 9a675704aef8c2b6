/*
 * Handles the message start node by storing a MessageStarter on the flow. The MessageStarter
 * carries the name of the variable that receives the message, and the node gets no application.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 消息启动节点：收到的消息放入变量（assign_var）
 */
public class MessageStarterParser implements NodeParser {
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		// Uses the same starter attribute as EventStarterParser, so a design with both kinds keeps
		// whichever starter is parsed last.
		node.getFlowBuilder().setAttribute(ServiceFlowParser.STARTER, new MessageStarter(D.s(item.get("assign_var"))));
	}

	public static class MessageStarter implements FlowStarter {
		private final String assignValName;

		MessageStarter(String assignValName) {
			this.assignValName = assignValName;
		}

		public String getAssignValName() {
			return assignValName;
		}
	}
}
