/*
 * Job factory for type FILE_RESOURCE_PARSE that rebuilds a FileResourceParseJob from the stored
 * title and param.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class FileResourceParseJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "FILE_RESOURCE_PARSE";
	}

	@Override
	public Job restore(String title, String param) {
		return new FileResourceParseJob(D.l(param), title);
	}
}
