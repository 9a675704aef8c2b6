package kd.isc.iscb.platform.core.license;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class UpdateCloudWhiteListJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "UPDATE_CLOUD_WHITE_LIST";
	}

	@Override
	public Job restore(String title, String param) {
		// Rebuilds the job from the title and parameter stored with it.
		return new UpdateCloudWhiteListJob(title, param);
	}
}
