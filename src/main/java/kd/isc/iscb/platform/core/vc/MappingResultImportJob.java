/*
 * Holds only the job factory for this job name, an UnprovidedJobFactory built with
 * "MappingResultImportJob".
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class MappingResultImportJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("MappingResultImportJob");
}
