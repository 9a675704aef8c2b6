/*
 * Exposes a single shared job factory for the type name PullJob, created as an
 * UnprovidedJobFactory.
 */
package kd.isc.iscb.platform.core.resource.backup;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class PullJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("PullJob");
}
