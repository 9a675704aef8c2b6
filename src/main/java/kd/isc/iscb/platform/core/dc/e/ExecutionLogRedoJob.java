/*
 * Registers the job type name ExecutionLogRedoJob with an UnprovidedJobFactory.
 */
package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class ExecutionLogRedoJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("ExecutionLogRedoJob");
}
