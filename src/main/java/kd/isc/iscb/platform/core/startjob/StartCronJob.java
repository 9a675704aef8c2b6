/*
 * Base for cron jobs that start one resource by id. getParam writes id, schedule, count and expire
 * as JSON. The factory built by factory() reads the same keys back and passes them to a subclass
 * constructor, so the keys must match in both places. The id also serves as the job owner.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 定时启动一个资源的任务：参数为资源的 id（id）、cron 表达式（schedule）、已执行次数（count）和到期时间（expire，毫秒）
 */
abstract class StartCronJob extends AbstractCronJob {
	/**
	 * Matches the constructor shape of the subclasses, so ApiCronJob::new and the others can be
	 * passed to factory.
	 */
	interface Creator {
		Job create(String title, long id, String schedule, long count, long expireTime);
	}

	private final String title;
	protected final long id;

	StartCronJob(String title, long id, String schedule, long count, long expireTime) {
		super(schedule, count, expireTime);
		this.title = title;
		this.id = id;
	}

	static JobFactory factory(final String type, final Creator creator) {
		return new JobFactory() {
			@Override
			public String getType() {
				return type;
			}

			@Override
			public Job restore(String title, String param) {
				Map<String, Object> params = Json.toObject(param);
				// D.l and D.s convert the parsed JSON values to the long and String types the
				// constructor needs.
				return creator.create(title, D.l(params.get("id")), D.s(params.get("schedule")), D.l(params.get("count")),
						D.l(params.get("expire")));
			}
		};
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public String getParam() {
		// LinkedHashMap keeps the keys in a fixed order in the JSON text.
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("id", id);
		params.put("schedule", getSchedule());
		params.put("count", getCount());
		params.put("expire", getExpireTime());
		return Json.toString(params);
	}

	@Override
	public String getTitle() {
		return title;
	}
}
