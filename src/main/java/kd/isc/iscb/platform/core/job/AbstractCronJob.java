/*
 * Base for recurring jobs driven by a Quartz cron expression, with a run counter and an expiry
 * time in epoch milliseconds. runX, which subclasses cannot override, holds a distributed lock
 * keyed by owner id so that only one instance runs at a time. It then counts the run, calls run
 * and schedules the next occurrence through JobEngine.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;

import org.quartz.CronExpression;

public abstract class AbstractCronJob implements Job {
	private long count;
	private CronExpression cronExe;
	private String schedule;
	private long expireTime;

	public AbstractCronJob(String schedule, long count, long expireTime) {
		this.schedule = schedule;
		this.count = count;
		this.expireTime = expireTime;
		try {
			// An expression that cannot be parsed makes the constructor throw, so every instance
			// has a usable cronExe.
			this.cronExe = new CronExpression(schedule);
		} catch (ParseException e) {
			throw D.e(e);
		}
	}

	public long getCount() {
		return count;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public String getSchedule() {
		return schedule;
	}

	@Override
	public final Job.Returns runX() {
		try (DLock lock = DLock.create("/isc/iscb/job/" + getOwnerId()).fastMode()) {
			// A second concurrent run is cancelled here, before the inner try, so it neither
			// counts itself nor schedules another run.
			if (!lock.tryLock()) {
				logger.warn("后台任务 [" + getTitle() + ":" + getOwnerId() + "] 由于存在同时执行的实例，被运行引擎自动撤消。");
				throw new TaskCancelException(ResManager.loadKDString("由于存在同时执行的后台任务，当前任务自动撤消。", "AbstractCronJob_0", "isc-iscb-platform-core"));
			}

			try {
				this.count += 1L;
				run();
			} finally {
				// This is in finally so that a run which throws still schedules its successor.
				submitNextTask();
			}
			return Job.Returns.DEFAULT;
		}
	}

	private void submitNextTask() {
		long now = System.currentTimeMillis();
		Date nextTime = this.cronExe.getNextValidTimeAfter(new Date(now));
		// Rescheduling stops when the cron has no later time or when the next time reaches
		// expireTime.
		if (nextTime == null || nextTime.getTime() >= this.expireTime) {
			logger.warn("根据表达式 [" + this.schedule + "]，后台任务 [" + getTitle() + ":" + getOwnerId() + "] 已过期：" + nextTime);
		} else {
			long next = nextTime.getTime();
			// Runs are kept at least 15 seconds apart: a next time 3 seconds away becomes now plus
			// 15000 ms.
			if (next - now < 15000L) {
				next = now + 15000L;
			}

			Timestamp scheduledTime = D.t(next);
			// If a plan already exists for this owner at this time, no second one is submitted.
			if (JobState.existsNextJob(getOwnerId(), scheduledTime)) {
				logger.warn("后台任务 [" + getTitle() + ":" + getOwnerId() + "] 已存在调度任务，当前任务不生成新调度计划。");
			} else
				JobEngine.submit(this, scheduledTime);
		}
	}

	private static Log logger = LogFactory.getLog(AbstractCronJob.class);
}
