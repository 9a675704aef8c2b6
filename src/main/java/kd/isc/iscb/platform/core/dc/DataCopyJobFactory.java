/*
 * Restores DataCopyJob instances of type "DataCopyJob" from the title and the JSON param written
 * by DataCopyJob.getParam.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataCopyJobFactory implements JobFactory {
	@Override
	public String getType() {
		return "DataCopyJob";
	}

	@Override
	public Job restore(String title, String param) {
		// The title becomes the execution number, and the debug, id, first and mutex keys map back
		// to the matching constructor arguments.
		Map<String, Object> map = Json.toObject(param);
		return new DataCopyJob(title, D.x(map.get("debug")), D.l(map.get("id")), D.x(map.get("first")),
				D.l(map.get("mutex")));
	}
}
