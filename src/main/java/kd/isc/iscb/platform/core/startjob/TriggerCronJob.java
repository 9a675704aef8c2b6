/*
 * Cron job that runs the data-copy start plan with the stored trigger id each time it fires.
 * Scheduling state and persistence come from StartCronJob.
 */
package kd.isc.iscb.platform.core.startjob;

import java.util.HashMap;

import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * 定时启动数据集成的启动方案
 */
public class TriggerCronJob extends StartCronJob {
	public static final JobFactory FACTORY = factory("TriggerCronJob", TriggerCronJob::new);

	public TriggerCronJob(String title, long id, String schedule, long count, long expireTime) {
		super(title, id, schedule, count, expireTime);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// A fresh empty parameter map is passed on each run, and the last two arguments are null.
		DataCopyOpenApi.doCopyByTriggerId(id, new HashMap<String, Object>(), null, null);
	}
}
