/*
 * Holds only a factory, registered under SyncDataJob and built from UnprovidedJobFactory.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class SyncDataJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("SyncDataJob");
}
