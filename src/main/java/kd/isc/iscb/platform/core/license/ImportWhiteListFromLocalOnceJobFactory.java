/*
 * Registers the whitelist import job under the type IMPORT_WHITE_LIST_FROM_LOCAL and rebuilds it
 * from a stored title and param.
 */
package kd.isc.iscb.platform.core.license;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class ImportWhiteListFromLocalOnceJobFactory implements JobFactory {
    public String getType() {
        return "IMPORT_WHITE_LIST_FROM_LOCAL";
    }

    public Job restore(String title, String param) {
        return new ImportWhiteListFromLocalOnceJob(title, param);
    }
}
