/*
 * Holds the factory for CountFailedEventJob records, which this module restores but cannot run.
 */
package kd.isc.iscb.platform.core.log;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class CountFailedEventJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("CountFailedEventJob");
}
