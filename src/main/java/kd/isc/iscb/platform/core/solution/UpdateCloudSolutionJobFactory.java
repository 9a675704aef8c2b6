/*
 * Rebuilds an UpdateCloudSolutionJob from its title and raw parameter text for jobs stored under
 * the type UPDATE_CLOUD_SOLUTION.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateCloudSolutionJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "UPDATE_CLOUD_SOLUTION";
	}

	@Override
	public Job restore(String title, String param) {
		return new UpdateCloudSolutionJob(title, param);
	}
}
