/*
 * Registers the job type name DataCopyTaskJob with an UnprovidedJobFactory.
 */
package kd.isc.iscb.platform.core.dc;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class DataCopyTaskJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("DataCopyTaskJob");
}
