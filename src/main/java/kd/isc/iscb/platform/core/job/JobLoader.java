/*
 * Finds due jobs in t_isc_job_inst and hands them to this node's task managers. notify schedules a
 * daemon task that runs load at a given time; load resets interrupted jobs, reads due ids, marks
 * each ready, rebuilds it with restore and, if JobMutex allows this server, queues it through
 * enqueueDirectly, which picks the light, mutex or normal queue. A job that cannot be rebuilt is
 * logged and marked failed, and the loop goes on.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.LogFactory;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.MutexTaskManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Triple;

/** 把到期的后台任务加载到本节点的执行队列 */
final class JobLoader {

	private JobLoader() {
	}

	/** 在计划时间（毫秒）加载到期的任务 */
	static void notify(long scheduledTime) {
		RequestContext ctx = RequestContext.get();
		// Rounds the delay up to whole seconds and never below 0: 1500 ms ahead gives 2, a time
		// already past gives 0.
		int seconds = (int) Math.max(0, (scheduledTime - System.currentTimeMillis() + 999) / 1000);
		// The task id holds the account and either now or the exact time, so repeated notifies for
		// the same moment share one id.
		String id = "JobLoader@" + ctx.getAccountId() + "@" + (seconds == 0 ? "now" : scheduledTime);
		ScheduleManager.submit(new DaemonTask() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				load();
			}
		}, ctx, seconds);
	}

	private static void load() {
		JobState.resetInterruptedJobs();
		// Due states are CREATED, WAITING and READY, oldest scheduled first.
		String sql = "SELECT fid FROM t_isc_job_inst WHERE fstate IN('CREATED','WAITING','READY') AND fscheduled_time<=? ORDER BY fscheduled_time";
		Connection cn = TX.getConnection("ISCB", true);
		java.util.List<DataRow> rows;
		try {
			// The cutoff lies 500 ms in the future, so jobs due in the next half second are loaded
			// in this pass.
			rows = DbUtil.executeList(cn, sql,
					Collections.<Object>singletonList(new Timestamp(System.currentTimeMillis() + 500)),
					Collections.singletonList(Types.TIMESTAMP));
		} finally {
			// The connection is closed before any job is restored, so it is not held during that
			// work.
			DbUtil.close(cn);
		}
		for (DataRow row : rows) {
			long jobId = D.l(row.get("fid"));
			try {
				JobState.setReady(jobId);
				Triple<Job, String, Lang> triple = restore(jobId);
				// A job whose mutex scope excludes this server stays in the ready state and is not
				// queued here.
				if (JobMutex.isExecutableOnThisServer(triple.getA())) {
					enqueueDirectly(jobId, triple.getA(), JobCoordinator.createContext(triple.getB(), triple.getC()));
				}
			} catch (Throwable e) {
				LogFactory.getLog(JobLoader.class).warn("restore job " + jobId + " failed.", e);
				JobState.setFailed(jobId, e);
			}
		}
	}

	static void enqueueDirectly(long jobId, Job job) {
		enqueueDirectly(jobId, job, RequestContext.get());
	}

	/**
	 * A light job goes to LightTaskManager even when it also has a mutex.
	 */
	static void enqueueDirectly(long jobId, Job job, RequestContext ctx) {
		String account = ctx.getAccountId();
		if (job.isLightTask()) {
			LightTaskManager.submit(new LightJobProxy(account, jobId, job), ctx);
		} else if (job.getMutex() != 0) {
			MutexTaskManager.submit(new JobProxy(account, jobId, job), ctx);
		} else {
			TaskManager.submit(new JobProxy(account, jobId, job), ctx);
		}
	}

	/** 还原任务：任务、创建人、语言 */
	static Triple<Job, String, Lang> restore(long jobId) {
		String sql = "SELECT ftype, ftitle, fparam, fparam_tag, fcreator, ftask_lang FROM t_isc_job_inst WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", true);
		DataRow row;
		try {
			row = DbUtil.executeRow(cn, sql, Collections.<Object>singletonList(jobId),
					Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn);
		}
		// A missing record throws, which load catches and turns into a failed job.
		if (row == null) {
			throw new IllegalArgumentException("job " + jobId + " does not exist.");
		}
		// fparam_tag is preferred over fparam whenever it yields a value.
		String param = D.s(row.get("fparam_tag")) != null ? (String) row.get("fparam_tag") : (String) row.get("fparam");
		Job job = JobEngine.getFactory(D.s(row.get("ftype"))).restore((String) row.get("ftitle"), param);
		String lang = D.s(row.get("ftask_lang"));
		// A missing language or the literal text null gives a null Lang; the triple holds job,
		// creator and language in that order.
		return new Triple<Job, String, Lang>(job, D.s(row.get("fcreator")),
				lang == null || "null".equals(lang) ? null : Lang.valueOf(lang));
	}

	/**
	 * Thin subclasses: all behaviour is in AbstractJobProxy, and LightJobProxy only adds the
	 * LightTask interface.
	 */
	private static class JobProxy extends AbstractJobProxy {
		JobProxy(String account, long jobId, Job job) {
			super(account, jobId, job);
		}
	}

	private static final class LightJobProxy extends JobProxy implements LightTask {
		LightJobProxy(String account, long jobId, Job job) {
			super(account, jobId, job);
		}
	}
}
