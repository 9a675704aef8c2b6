/*
 * Exposes a job factory named CheckSFBigLogsJob, built by UnprovidedJobFactory.
 */
package kd.isc.iscb.platform.core.check;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class CheckSFBigLogsJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("CheckSFBigLogsJob");
}
