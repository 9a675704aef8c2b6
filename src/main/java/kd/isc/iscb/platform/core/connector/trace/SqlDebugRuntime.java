/*
 * Presents a connection description and a SQL text to the debugger as numbered lines.
 */
package kd.isc.iscb.platform.core.connector.trace;

import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;

/**
 * 调试器中的一次 SQL 执行：资源为连接说明及 SQL 的各行
 */
public class SqlDebugRuntime implements DebuggableRuntime {
	private final String[] lines;

	public SqlDebugRuntime(String connDesc, String sql) {
		this.lines = (connDesc + "\n" + sql).split("\\r?\\n");
	}

	@Override
	public DebuggableResource getResource() {
		return new DebuggableResource() {
			@Override
			public String getLine(int line) {
				return lines[line - 1];
			}

			@Override
			public int getLineCount() {
				return lines.length;
			}
		};
	}
}
