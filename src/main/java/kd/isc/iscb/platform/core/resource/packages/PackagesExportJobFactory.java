/*
 * Restores jobs of type PACKAGES_EXPORT by passing the stored title and the raw parameter string
 * to PackagesExportJob.
 */
package kd.isc.iscb.platform.core.resource.packages;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class PackagesExportJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "PACKAGES_EXPORT";
	}

	@Override
	public Job restore(String title, String param) {
		return new PackagesExportJob(title, param);
	}
}
