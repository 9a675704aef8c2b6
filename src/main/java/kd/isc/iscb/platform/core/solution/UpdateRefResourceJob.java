/*
 * Holds only a factory, registered under UpdateRefResourceJob and built from UnprovidedJobFactory.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class UpdateRefResourceJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("UpdateRefResourceJob");
}
