/*
 * Exposes the factory for SyncMetaJob records; running one here throws.
 */
package kd.isc.iscb.platform.core.meta;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.job.UnprovidedJobFactory;

public class SyncMetaJob {
	public static final JobFactory FACTORY = new UnprovidedJobFactory("SyncMetaJob");
}
