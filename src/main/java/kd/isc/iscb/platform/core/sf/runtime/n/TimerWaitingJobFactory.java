/*
 * Singleton factory that rebuilds a TimerWaitingJob from its stored title and JSON parameter text,
 * under the type name TimerWaitingJob.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJobFactory;
import kd.isc.iscb.util.misc.Json;

/**
 * 定时等待任务（TimerWaitingJob）的工厂
 */
public class TimerWaitingJobFactory extends AbstractProcessJobFactory {
	public static final TimerWaitingJobFactory INSTANCE = new TimerWaitingJobFactory();

	/**
	 * Private so that INSTANCE is the only factory.
	 */
	private TimerWaitingJobFactory() {
	}

	@Override
	public String getType() {
		return "TimerWaitingJob";
	}

	@Override
	public Job restore(String title, String param) {
		return new TimerWaitingJob(title, Json.<Map<String, Object>>toObject(param));
	}
}
