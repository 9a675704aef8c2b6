package kd.isc.iscb.platform.core.startjob;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class TriggerCronJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("TriggerCronJob");
}
