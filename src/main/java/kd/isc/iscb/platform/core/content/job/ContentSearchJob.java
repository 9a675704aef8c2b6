package kd.isc.iscb.platform.core.content.job;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class ContentSearchJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("ContentSearchJob");
}
