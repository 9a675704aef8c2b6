/*
 * Exposes the import data file job's factory, an UnprovidedJobFactory named ImportDataFileJob.
 */
package kd.isc.iscb.platform.core.dc.f.i;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class ImportDataFileJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("ImportDataFileJob");
}
