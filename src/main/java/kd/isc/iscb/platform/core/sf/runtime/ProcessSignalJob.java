package kd.isc.iscb.platform.core.sf.runtime;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class ProcessSignalJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("ProcessSignalJob");
}
