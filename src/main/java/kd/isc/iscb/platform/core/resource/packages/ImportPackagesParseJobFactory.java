/*
 * Restores jobs of type PACKAGES_IMPORT_PARSE. The stored parameter string is converted to a long
 * with D.l and passed before the title.
 */
package kd.isc.iscb.platform.core.resource.packages;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class ImportPackagesParseJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "PACKAGES_IMPORT_PARSE";
	}

	@Override
	public Job restore(String title, String param) {
		return new ImportPackagesParseJob(D.l(param), title);
	}
}
