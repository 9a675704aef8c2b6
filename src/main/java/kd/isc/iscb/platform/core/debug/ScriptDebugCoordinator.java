/*
 * Links script debugging and logging to ScriptDebugCache, which supplies the enabled flags and
 * receives log records. On a breakpoint hit, it publishes a record to that cache and hands the
 * thread to ScriptDebugSignal until handling returns. Log and breakpoint records share common
 * fields built from the runtime's resource: time, thread, line, the current source line, a window
 * of nearby lines, and a program id.
 */
package kd.isc.iscb.platform.core.debug;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.instance.Instance;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.debugger.DebuggableResource;
import kd.isc.iscb.util.debugger.DebuggableRuntime;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hash;
import kd.isc.iscb.util.script.feature.control.loop.Throw;

public class ScriptDebugCoordinator implements DebugCoordinator {

	@Override
	public boolean isDebuggerEnabled() {
		return ScriptDebugCache.isDebugEnabled();
	}

	@Override
	public boolean isLoggerEnabled() {
		return ScriptDebugCache.isLogsEnabled();
	}

	@Override
	public void info(DebuggableRuntime runtime, int line, Object value) {
		Map<String, Object> log = getCommonLogInfo(runtime, line);
		String data = Throw.toMessage(value);
		log.put("data", StringUtil.trim(data, 32000));
		ScriptDebugCache.pushLog(log);
	}

	@Override
	public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
		// The random id ties the published breakpoint record to its removal. The finally block
		// removes it even if handling throws, so no stale breakpoint stays cached.
		String id = UUID.randomUUID().toString();
		Map<String, Object> log = buildBreakpointInfo(id, runtime, breakpoints, line);
		ScriptDebugCache.attachBreakpoint(log);
		try {
			ScriptDebugSignal.handle(runtime, id, line);
		} finally {
			ScriptDebugCache.removeBreakpoint(id);
		}
	}

	private static Map<String, Object> buildBreakpointInfo(String id, DebuggableRuntime runtime, Set<Integer> breakpoints, int line) {
		Map<String, Object> log = getCommonLogInfo(runtime, line);
		log.put("id", id);
		log.put("lines", getLines(runtime.getResource()));
		List<Map<String, Object>> list = transform(breakpoints, line);
		log.put("breakpoints", list);
		return log;
	}

	static List<Map<String, Object>> transform(Collection<Integer> breakpoints, int line) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>(breakpoints.size());
		for (Integer i : breakpoints) {
			Map<String, Object> p = new HashMap<String, Object>(4);
			p.put("line", i);
			p.put("is_current", line == i);
			list.add(p);
		}
		return list;
	}

	private static Map<String, Object> getCommonLogInfo(DebuggableRuntime runtime, int line) {
		DebuggableResource res = runtime.getResource();
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe and
		// script threads may log concurrently.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Map<String, Object> log = new HashMap<String, Object>(8);
		log.put("time", df.format(new Timestamp(System.currentTimeMillis())));
		log.put("thread", Thread.currentThread().getName());
		log.put("line", line);
		log.put("script_short", res.getLine(line));
		String script = getLines(res, line - 7, line + 7, line) + "\r\n\r\n\r\n" + "// 节点：" + NetUtil.getServerId();
		log.put("script_long", script);
		log.put("program", getId());
		return log;
	}

	public static String getId() {
		// Hashing the instance id together with the thread's string form keeps records from
		// different nodes and threads apart.
		return Hash.md5(Instance.getInstanceId() + "\r\n" + Thread.currentThread());
	}

	private static List<String> getLines(DebuggableResource res) {
		int count = res.getLineCount();
		List<String> lines = new ArrayList<String>(count);
		for (int i = 1; i <= count; ++i) {
			lines.add(res.getLine(i));
		}
		return lines;
	}

	private static String getLines(DebuggableResource res, int from, int to, int current) {
		StringBuilder s = new StringBuilder();
		int i = Math.max(1, from);
		int j = Math.min(res.getLineCount(), to);
		// A leading "..." marks lines cut off before the window. Because it makes s non-empty, the
		// first shown line also starts after a line break.
		if (i > 1) {
			s.append("...");
		}
		for (; i <= j; ++i) {
			if (s.length() > 0) {
				s.append("\r\n");
			}
			// The ">> " prefix marks the line currently executing.
			if (i == current) {
				s.append(">> ");
			}
			s.append(res.getLine(i));
		}
		// mark lines cut off after the shown range
		if (j < res.getLineCount()) {
			s.append("\r\n");
			s.append("...");
		}
		return s.toString();
	}

}
