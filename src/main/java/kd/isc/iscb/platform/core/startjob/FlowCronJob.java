package kd.isc.iscb.platform.core.startjob;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 定时启动服务流程：参数为 服务流程（id）、cron 表达式（schedule）、已执行次数（count）和到期时间（expire，毫秒）
 */
public class FlowCronJob extends AbstractCronJob {
	public static final JobFactory FACTORY = new JobFactory() {
		@Override
		public String getType() {
			return "FlowCronJob";
		}

		@Override
		public Job restore(String title, String param) {
			Map<String, Object> params = Json.toObject(param);
			return new FlowCronJob(title, D.l(params.get("id")), D.s(params.get("schedule")), D.l(params.get("count")),
					D.l(params.get("expire")));
		}
	};

	private final String title;
	private final long id;

	public FlowCronJob(String title, long id, String schedule, long count, long expireTime) {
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
		ServiceFlowEngine.createAndStart(ServiceFlowParser.findReleasedFlowId(id), new Object[0]);
	}
}
