/*
 * Cron job that calls one integration API by id each time it fires, with an empty parameter map.
 * Scheduling state and persistence come from StartCronJob.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;

import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 定时调用集成 API（无参数）
 */
public class ApiCronJob extends StartCronJob {
	public static final JobFactory FACTORY = factory("ApiCronJob", ApiCronJob::new);

	public ApiCronJob(String title, long id, String schedule, long count, long expireTime) {
		super(title, id, schedule, count, expireTime);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// The API metadata is looked up by the stored id on each run, and a fresh empty map is
		// passed every time.
		IscApicUtil.invoke(ScriptApiMeta.get(id), new HashMap<String, Object>(), null);
	}
}
