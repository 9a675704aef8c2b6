/*
 * Holds the job factory for type MServiceImportJob, whose jobs this module can restore but not
 * run.
 */
package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class MServiceImportJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("MServiceImportJob");
}
