/*
 * Applies isc_job_mutex rows to jobs: scope decides whether this server may run a job, and an
 * in-memory count per mutex id caps how many run at once on this node. require and release go
 * around each run; release also schedules a new load so waiting jobs can start.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 后台任务互斥（isc_job_mutex）：max_threads 为同时执行的任务数上限，scope 为可执行的服务节点列表（逗号分隔，空为全部节点）
 */
final class JobMutex {
	/**
	 * Running count per mutex id on this node only; an id with no running job has no entry.
	 */
	private static final Map<Long, Integer> running = new ConcurrentHashMap<Long, Integer>();

	private JobMutex() {
	}

	static boolean isExecutableOnThisServer(Job job) {
		long mutex = job.getMutex();
		return mutex == 0 || isInScope(load(mutex));
	}

	static boolean isExecutableOnThisServer(Set<Long> mutexIds) {
		for (Long mutex : mutexIds) {
			// True if any mutex in the set is null, 0 or in scope; an empty set gives false.
			if (mutex == null || mutex == 0 || isInScope(load(mutex))) {
				return true;
			}
		}
		return false;
	}

	/** 占用一个执行位置，已满时返回 false */
	static synchronized boolean require(AbstractJobProxy proxy) {
		long mutex = proxy.getMutex();
		if (mutex == 0) {
			return true;
		}
		DynamicObject obj = load(mutex);
		// A missing mutex row allows one run at a time; max_threads below 1 also counts as 1.
		int max = obj == null ? 1 : Math.max(obj.getInt("max_threads"), 1);
		int count = running.getOrDefault(mutex, 0);
		if (count >= max) {
			return false;
		}
		running.put(mutex, count + 1);
		return true;
	}

	/** 释放执行位置，并加载等待中的任务 */
	static void release(AbstractJobProxy proxy) {
		long mutex = proxy.getMutex();
		if (mutex == 0) {
			return;
		}
		synchronized (JobMutex.class) {
			// Decrements the count and drops the entry when it reaches 0; a release with no entry
			// changes nothing.
			running.computeIfPresent(mutex, (k, v) -> v <= 1 ? null : v - 1);
		}
		// Called outside the lock, this schedules an immediate load so a waiting job can take the
		// freed place.
		JobLoader.notify(System.currentTimeMillis());
	}

	private static DynamicObject load(long mutex) {
		return BusinessDataServiceHelper.loadSingle("isc_job_mutex", "id,max_threads,scope",
				new QFilter[] { new QFilter("id", "=", mutex) });
	}

	private static boolean isInScope(DynamicObject obj) {
		String scope = obj == null ? null : obj.getString("scope");
		if (scope == null || scope.trim().isEmpty()) {
			return true;
		}
		String server = NetUtil.getServerId();
		// Entries split on commas or semicolons and match as prefixes of the server id: scope
		// "node1, node2" lets server id node1-x run the job.
		for (String item : scope.split("[,;]")) {
			if (!item.trim().isEmpty() && server.startsWith(item.trim())) {
				return true;
			}
		}
		return false;
	}
}
