/*
 * Persists API call logs through one shared ApiLogService. saveLog stores the initial record, and
 * updateLog completes it when the call ends.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * API 调用日志（isc_apic_log）的服务
 */
public class IscLogFactory {
	private static final ApiLogService SERVICE = new ApiLogService();

	public static ApiLogService getLogService() {
		return SERVICE;
	}

	public static class ApiLogService {
		public void saveLog(DynamicObject log) {
			SaveServiceHelper.save(new DynamicObject[] { log });
		}

		/**
		 * 调用结束：成功（S）时记录结果，失败（F）时记录错误信息，以及结束时间和耗时
		 */
		public void updateLog(DynamicObject log, Object result, DynamicObject api) {
			long now = System.currentTimeMillis();
			log.set("end_time", new Timestamp(now));
			// start_time must already hold a Timestamp, because the cast needs it. The cost is in
			// milliseconds.
			log.set("cost", now - ((Timestamp) log.get("start_time")).getTime());
			// A Throwable result marks a failure. Any other value, including null, counts as
			// success and is serialized to JSON.
			if (result instanceof Throwable) {
				log.set("state", "F");
				// Both the error text and the result text are trimmed to the configured size,
				// which is read again on each update.
				log.set("error_tag", StringUtil.trim(StringUtil.getCascadeMessage((Throwable) result), IscApiSetting.getApiLogParamSize()));
			} else {
				log.set("state", "S");
				log.set("result_tag", StringUtil.trim(Json.toString(result), IscApiSetting.getApiLogParamSize()));
			}
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
	}
}
