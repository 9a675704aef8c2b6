/*
 * Restores jobs of type RESOURCE_BACKUP_PUSH by passing the stored title and parameter string
 * unchanged to a new PushJob.
 */
package kd.isc.iscb.platform.core.resource.backup;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class PushJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "RESOURCE_BACKUP_PUSH";
	}

	@Override
	public Job restore(String title, String param) {
		return new PushJob(title, param);
	}
}
