package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 定时调用集成 API（无参数）：参数为 集成 API（id）、cron 表达式（schedule）、已执行次数（count）和到期时间（expire，毫秒）
 */
public class ApiCronJob extends AbstractCronJob {
	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "ApiCronJob";
		}

		@Override
		public Job restore(String title, String param) {
			Map<String, Object> params = Json.toObject(param);
			return new ApiCronJob(title, D.l(params.get("id")), D.s(params.get("schedule")), D.l(params.get("count")),
					D.l(params.get("expire")));
		}
	};

	private final String title;
	private final long id;

	public ApiCronJob(String title, long id, String schedule, long count, long expireTime) {
		super(schedule, count, expireTime);
		this.title = title;
		this.id = id;
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	@Override
	public String getParam() {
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

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		IscApicUtil.invoke(ScriptApiMeta.get(id), new HashMap<String, Object>(), null);
	}
}
