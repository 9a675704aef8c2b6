/*
 * Holds debugger state in static fields shared by all callers in the JVM, while the two switches
 * are read from the iscb app cache on each call, so a change applies at once. getLogs and
 * getBreakpoints return the live collections, not copies.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.isc.iscb.util.dt.D;

/**
 * 脚本调试器的共享状态：调试与日志的开关（应用缓存中 script_debug_enabled、script_logs_enabled，由调试界面设置），
 * 日志（最多 1000 条，最早的先丢弃）与停在断点的位置
 */
public class ScriptDebugCache {
	private static final int MAX_LOGS = 1000;
	private static final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();
	private static final Map<String, Map<String, Object>> breakpoints = new ConcurrentHashMap<>();

	private static IAppCache cache() {
		return AppCache.get("iscb");
	}

	public static boolean isDebugEnabled() {
		return D.x(cache().get("script_debug_enabled", String.class));
	}

	public static boolean isLogsEnabled() {
		return D.x(cache().get("script_logs_enabled", String.class));
	}

	public static void pushLog(Map<String, Object> log) {
		logs.add(log);
		// Trims from the front so the oldest entries go first, e.g. adding the 1001st log removes
		// the first. Each add and remove copies the CopyOnWriteArrayList's backing array.
		while (logs.size() > MAX_LOGS) {
			logs.remove(0);
		}
	}

	public static List<Map<String, Object>> getLogs() {
		return logs;
	}

	public static void attachBreakpoint(Map<String, Object> breakpoint) {
		// Keyed by the map's id entry; a breakpoint with the same id replaces the earlier one.
		breakpoints.put((String) breakpoint.get("id"), breakpoint);
	}

	public static void removeBreakpoint(String id) {
		breakpoints.remove(id);
	}

	/** 停在断点的位置（按 id） */
	public static Map<String, Map<String, Object>> getBreakpoints() {
		return breakpoints;
	}
}
