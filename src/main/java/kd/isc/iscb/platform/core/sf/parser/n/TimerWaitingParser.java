/*
 * Builds a timer wait node that pauses the execution until a wake time counted from the moment the
 * node runs.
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
 * 定时等待节点：流程等待（seconds）秒后继续，由定时等待任务唤醒
 */
public class TimerWaitingParser implements NodeParser {
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		final long millis = D.l(item.get("seconds")) * 1000;
		node.biz(new Application() {
			@Override
			public void compile(VariableScope scope) {
			}

			@Override
			public void invoke(Execution e) {
				// For example, seconds 60 at time T waits until T+60000. ProcessRuntime.saveState
				// then sees a positive wake time and no wait event, so it schedules a
				// TimerWaitingJob.
				e.waitUntil(System.currentTimeMillis() + millis);
			}
		});
	}
}
