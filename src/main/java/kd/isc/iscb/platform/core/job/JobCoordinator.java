/*
 * Collects the mutex ids of jobs for each account and, at a regular interval, broadcasts them so
 * that servers can wake their job loader. notifyOtherServer records a mutex under the current
 * account. The coordinator task, started once through init, swaps out the collected map,
 * broadcasts one message per account that names mqNotifyJobLoader, and then resubmits itself. On
 * receipt, a one-off task runs in that account's context and notifies JobLoader only if this
 * server may run those mutexes. mqSstartImmediately restores a job by id and enqueues it directly
 * on a server that is allowed to run it.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.lang.Lang;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;

public class JobCoordinator implements DaemonTask {
	private String id = UUID.randomUUID().toString();

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void run() {
		try {
			Set<Map.Entry<String, Pair<String, Set<Long>>>> items = takeMutexes().entrySet();
			for (Map.Entry<String, Pair<String, Set<Long>>> entry : items) {
				String account = entry.getKey();
				String tenant = entry.getValue().getKey();
				Set<Long> mutexIds = entry.getValue().getValue();
				Object[] params = { account, tenant, mutexIds };
				String clazz = JobCoordinator.class.getName();
				// The receiver invokes mqNotifyJobLoader by class and method name with these three
				// arguments, in this order.
				BroadcastService.broadcastMessageWithApp("iscb", clazz, "mqNotifyJobLoader", params);
			}
		} finally {
			// This is in finally so the coordinator keeps running even if a broadcast throws.
			ScheduleManager.submit(this, getInterval());
		}
	}

	private int getInterval() {
		int interval;
		try {
			interval = D.i(ContextUtil.getTenantProperty("isc_job_coordinate_interval"));
		} catch (Throwable e) {
			interval = 5;
		}
		// A tenant property that is missing, cannot be read, or is zero or negative falls back to
		// 5.
		return interval <= 0 ? 5 : interval;
	}

	public static void mqNotifyJobLoader(String account, String tenant, final Set<Long> mutexIds) {
		// A receiving server also starts its own coordinator here, if it has not started one yet.
		init();
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
		ScheduleManager.submit(new DaemonTask() {
			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return this.id;
			}

			@Override
			public void run() {
				if (JobMutex.isExecutableOnThisServer(mutexIds))
					JobLoader.notify(System.currentTimeMillis());
			}
		}, ctx, 1);
	}

	/**
	 * Swaps in a fresh map under the class lock, so mutexes added after the swap go into the next
	 * round. When nothing is collected, the current map is kept and an empty one is returned.
	 */
	private static synchronized Map<String, Pair<String, Set<Long>>> takeMutexes() {
		Map<String, Pair<String, Set<Long>>> current = mutexes;
		if (current.isEmpty()) {
			return Collections.emptyMap();
		}
		mutexes = new HashMap<>();
		return current;
	}

	/**
	 * The first call for an account stores the current tenant with it; later calls only add to
	 * that account's set, where duplicate mutex ids collapse.
	 */
	static synchronized void notifyOtherServer(Job job) {
		init();
		RequestContext ctx = RequestContext.get();
		String account = ctx.getAccountId();
		Pair<String, Set<Long>> pair = mutexes.get(account);
		if (pair == null) {
			pair = new Pair<>(ctx.getTenantId(), new HashSet<>());
			mutexes.put(account, pair);
		}
		pair.getValue().add(job.getMutex());
	}

	private static synchronized void clear() {
		mutexes.clear();
	}

	private static Map<String, Pair<String, Set<Long>>> mutexes = new HashMap<>();

	public static void mqSstartImmediately(String tenant, String account, String userId, String userName, long jobId) {
		init();
		RequestContext ctx = ContextUtil.createRequestContext(account, tenant, userId, userName);
		RequestContextCreator.restoreForMQ(ctx);
		Triple<Job, String, Lang> triple = JobLoader.restore(jobId);
		Job job = triple.getA();
		if (JobMutex.isExecutableOnThisServer(job)) {
			String creator = triple.getB();
			Lang lang = triple.getC();
			JobLoader.enqueueDirectly(jobId, job, createContext(creator, lang));
		}
	}

	static RequestContext createContext(String creator, Lang lang) {
		RequestContext ctx = RequestContext.get();
		// A null or "0" creator keeps the current context; any other creator gets a proxy-user
		// context in the given language.
		if (creator == null || "0".equals(creator)) {
			return ctx;
		}
		return ProxyUserUtil.createRequestContext(ctx, creator, lang);
	}

	/**
	 * The flag is volatile so the unsynchronized check in init sees the value set inside init0,
	 * and the re-check under the lock means only one coordinator is ever submitted.
	 */
	private static volatile boolean initiated = false;

	private static void init() {
		if (!initiated)
			init0();
	}

	private static synchronized void init0() {
		if (!initiated) {
			ScheduleManager.submit(new JobCoordinator(), 5);
			initiated = true;
		}
	}
}
