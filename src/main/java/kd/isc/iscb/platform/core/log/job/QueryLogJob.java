/*
 * Exposes the factory for QueryLogJob records; running one here throws.
 */
package kd.isc.iscb.platform.core.log.job;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class QueryLogJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("QueryLogJob");
}
