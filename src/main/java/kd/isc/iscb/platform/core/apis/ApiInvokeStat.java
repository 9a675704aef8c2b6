/*
 * Keeps one counter record per API, keyed by the API's entity type name and primary key, with
 * total calls, failed calls and the time of the last call.
 */
package kd.isc.iscb.platform.core.apis;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * API 的调用统计（isc_apic_invoke_stat）：按 API 累计调用次数与失败次数
 */
public class ApiInvokeStat {
	private static final String ENTITY = "isc_apic_invoke_stat";

	/**
	 * Synchronized on the class so that two calls in this JVM cannot both load the same record and
	 * lose an increment. It loads the record, creates it when missing, counts the call and saves.
	 */
	public static synchronized void createOrUpdateInvokeStat(DynamicObject api, boolean failed) {
		String type = api.getDataEntityType().getName();
		QFilter filter = new QFilter("type", "=", type).and("api", "=", api.getPkValue());
		DynamicObject stat = BusinessDataServiceHelper.loadSingle(ENTITY, "id,type,api,total_count,failed_count,last_time",
				new QFilter[] { filter });
		if (stat == null) {
			stat = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			stat.set("type", type);
			stat.set("api", api.getPkValue());
		}
		// For example, stored counts 4 and 1 with failed true become 5 and 2; with failed false
		// they become 5 and 1.
		stat.set("total_count", stat.getLong("total_count") + 1);
		stat.set("failed_count", stat.getLong("failed_count") + (failed ? 1 : 0));
		stat.set("last_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { stat });
	}
}
