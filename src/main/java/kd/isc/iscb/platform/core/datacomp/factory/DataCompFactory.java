/*
 * Rebuilds data comparison jobs of type DATA_COMP from their stored title and a param that holds
 * the execution id as a decimal string.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DataCompFactory implements JobFactory {
	@Override
	public String getType() {
		return "DATA_COMP";
	}

	@Override
	public Job restore(String title, String param) {
		// Long.parseLong throws NumberFormatException when the param is not a decimal number.
		return new DataCompThread(Long.parseLong(param), title);
	}
}
