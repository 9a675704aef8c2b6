/*
 * Exposes a job factory named IscEventJob, built by UnprovidedJobFactory.
 */
package kd.isc.iscb.platform.core.connector.ischub.job;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class IscEventJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("IscEventJob");
}
