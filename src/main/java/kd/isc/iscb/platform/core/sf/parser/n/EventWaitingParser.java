/*
 * Builds an event wait node. Its application only tells the execution to wait for the configured
 * event, either until an absolute deadline or with no deadline.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * 事件等待节点：流程等待事件（event），事件的数据放入变量（var_name）；设置了超时（timeout 秒）时，超时后不等事件继续
 */
public class EventWaitingParser implements NodeParser {
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		final String event = D.s(item.get("event"));
		final String varName = D.s(item.get("var_name"));
		// Seconds are converted to milliseconds, so a timeout of 30 gives 30000.
		final long timeout = D.l(item.get("timeout")) * 1000;
		node.biz(new Application() {
			@Override
			public void compile(VariableScope scope) {
			}

			@Override
			public void invoke(Execution e) {
				// The deadline is computed when the node runs, not when it is parsed: 30000 at
				// time T gives T+30000. A value of 0 means no deadline, and
				// ProcessRuntime.saveState then schedules no wake-up job.
				e.waitEvent(event, varName, timeout > 0 ? System.currentTimeMillis() + timeout : 0);
			}
		});
	}
}
