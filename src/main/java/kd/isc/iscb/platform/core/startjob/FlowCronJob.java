/*
 * Cron job that starts one service flow each time it fires. Scheduling state and persistence come
 * from StartCronJob.
 */
package kd.isc.iscb.platform.core.startjob;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;

/**
 * 定时启动服务流程
 */
public class FlowCronJob extends StartCronJob {
	public static final JobFactory FACTORY = factory("FlowCronJob", FlowCronJob::new);

	public FlowCronJob(String title, long id, String schedule, long count, long expireTime) {
		super(title, id, schedule, count, expireTime);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// The stored id is resolved to the released flow id on every run, so each firing starts
		// the current release with no arguments.
		ServiceFlowEngine.createAndStart(ServiceFlowParser.findReleasedFlowId(id), new Object[0]);
	}
}
