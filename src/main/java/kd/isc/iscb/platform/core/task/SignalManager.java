/*
 * Lets a running task be cancelled cooperatively. A worker calls registerTask before running and
 * unregisterTask afterwards, binding the id to its thread. cancel only marks a registered id; the
 * task itself must call checkCancelSignal, which throws once the mark is set. Ids are compared as
 * String.valueOf text, so 5 and "5" match.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.TaskCancelException;

/** 任务与执行线程的绑定，用于撤消正在执行的任务 */
public class SignalManager {
	private static final ThreadLocal<String> current = new ThreadLocal<String>();
	private static final Map<String, Thread> running = new ConcurrentHashMap<String, Thread>();
	private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public static void registerTask(Object id) {
		String key = String.valueOf(id);
		current.set(key);
		running.put(key, Thread.currentThread());
		// Clears a stale cancel mark left by an earlier run of the same id.
		cancelled.remove(key);
	}

	public static void unregisterTask(Object id) {
		String key = String.valueOf(id);
		running.remove(key);
		cancelled.remove(key);
		current.remove();
	}

	/** 在本节点上撤消任务，任务不在本节点执行时返回 false */
	public static boolean cancel(Object id) {
		String key = String.valueOf(id);
		// Returns false when no thread on this node has registered this id.
		if (running.containsKey(key)) {
			cancelled.add(key);
			return true;
		}
		return false;
	}

	public static void checkCancelSignal() {
		String key = current.get();
		// Throws only in a thread whose registered id is marked cancelled; other threads return
		// normally.
		if (key != null && cancelled.contains(key)) {
			throw new TaskCancelException(
					ResManager.loadKDString("任务已被撤消。", "SignalManager_0", "isc-iscb-platform-core"));
		}
	}
}
