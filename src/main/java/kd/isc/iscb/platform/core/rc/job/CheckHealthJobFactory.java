/*
 * Restores CheckHealthJob records of type CheckHealthJob from their title and param, with no other
 * state.
 */
package kd.isc.iscb.platform.core.rc.job;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class CheckHealthJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "CheckHealthJob";
	}

	@Override
	public Job restore(String title, String param) {
		return new CheckHealthJob(title, param);
	}
}
