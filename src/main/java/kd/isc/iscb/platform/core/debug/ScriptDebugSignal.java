/*
 * Pauses a script thread at a breakpoint until resume is called for the same breakpoint id or ten
 * minutes pass. handle and resume share a map of one-shot latches keyed by that id.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.isc.iscb.util.debugger.DebuggableRuntime;

/**
 * 停在断点：执行等待调试界面继续（resume），至多等待 10 分钟
 */
public class ScriptDebugSignal {
	private static final long TIMEOUT_MINUTES = 10;
	private static final Map<String, CountDownLatch> waiting = new ConcurrentHashMap<>();

	public static void handle(DebuggableRuntime runtime, String breakpointId, int line) {
		// computeIfAbsent lets two threads stopping at the same id wait on one latch, so a single
		// resume releases both.
		CountDownLatch latch = waiting.computeIfAbsent(breakpointId, id -> new CountDownLatch(1));
		try {
			latch.await(TIMEOUT_MINUTES, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// The entry is removed on resume, timeout or interrupt, so a resume sent after this
			// point finds no latch and does nothing.
			waiting.remove(breakpointId);
		}
	}

	/** 从断点继续 */
	public static void resume(String breakpointId) {
		CountDownLatch latch = waiting.get(breakpointId);
		if (latch != null) {
			latch.countDown();
		}
	}
}
