package kd.isc.iscb.platform.core.rc.job;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class CheckHealthJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("CheckHealthJob");
}
