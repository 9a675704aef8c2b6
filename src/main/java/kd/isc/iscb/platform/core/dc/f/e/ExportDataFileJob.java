/*
 * Exposes the export data file job's factory, an UnprovidedJobFactory named ExportDataFileJob.
 */
package kd.isc.iscb.platform.core.dc.f.e;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class ExportDataFileJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("ExportDataFileJob");
}
