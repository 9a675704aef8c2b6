/*
 * Starts data integration from an API call. A trigger is looked up by number or id, and
 * DataCopyTask.create builds one execution per call or one per pushed row. The execution is then
 * either run on the calling thread and reloaded to return its result fields, or wrapped in a
 * DataCopyJob, submitted to JobEngine, and answered with its id. Filter parameters are turned into
 * an equality filter list flagged with $is_filter, the shape that DataCopyParam.getFilters reads.
 * Pushed rows are passed on as the data map itself.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 通过 API 启动数据集成（启动方案）：参数为源数据的过滤条件（字段 = 值），或推送的数据（每行一次执行）。
 * 同步执行返回执行结果，异步执行提交后台任务并返回执行结果的 id。
 */
public class DataCopyOpenApi {

	/**
	 * Synchronous start by trigger number; every entry of param becomes an equality condition on
	 * the source data.
	 */
	public static Object syncExecute(String triggerNumber, Map<String, Object> param) {
		return execute(create(getTrigger(triggerNumber), toFilter(param)));
	}

	/**
	 * Asynchronous start by trigger id that passes the callback and job mutex on to
	 * DataCopyTask.create; the result is the new execution id.
	 */
	public static Object doCopyByTriggerId(Object triggerId, Map<String, Object> param, Object callback, Object jobMutexId) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
		return start(DataCopyTask.create(trigger, callback, jobMutexId, null, toFilter(param), DataCopyTask.InitType.API, null, null));
	}

	/**
	 * rows(data) checks every element before the loop starts, so a single non-object element
	 * aborts the call before any execution is created. Results come back in the same order as the
	 * pushed rows.
	 */
	public static Object syncExecuteByPushData(String triggerNumber, List<?> data) {
		DynamicObject trigger = getTrigger(triggerNumber);
		List<Object> results = new ArrayList<>(data.size());
		for (Map<String, Object> row : rows(data)) {
			results.add(execute(create(trigger, row)));
		}
		return results;
	}

	/**
	 * Like the synchronous variant, this validates all rows first and then returns the submitted
	 * execution ids in row order.
	 */
	public static Object start(long triggerId, List<?> data) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
		List<Object> ids = new ArrayList<>(data.size());
		for (Map<String, Object> row : rows(data)) {
			ids.add(start(create(trigger, row)));
		}
		return ids;
	}

	/**
	 * The first lookup fetches only the id in order to test whether the trigger exists. The
	 * trigger is then loaded again in full by primary key, because task creation needs its other
	 * fields.
	 */
	private static DynamicObject getTrigger(String number) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "id",
				new QFilter[] { new QFilter("number", "=", number) });
		if (trigger == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("启动方案（%s）不存在。", "DataCopyOpenApi_0",
					"isc-iscb-platform-core"), number));
		}
		return BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "isc_data_copy_trigger");
	}

	private static DynamicObject create(DynamicObject trigger, Map<String, Object> data) {
		return DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.API, null, null);
	}

	/**
	 * The execution is reloaded after it has run so that the returned map carries the persisted
	 * state and counts, keyed id, number, state, total_count, success_count and failed_count in
	 * that order.
	 */
	private static Map<String, Object> execute(DynamicObject execution) {
		DataCopyTask.execute(execution);
		DynamicObject result = BusinessDataServiceHelper.loadSingle(execution.getPkValue(), "isc_data_copy_execution");
		Map<String, Object> map = new LinkedHashMap<>();
		for (String field : new String[] { "id", "number", "state", "total_count", "success_count", "failed_count" }) {
			map.put(field, result.get(field));
		}
		return map;
	}

	/**
	 * Submitted jobs always use first=true and debug=false, and take their mutex from the
	 * execution's job_mutex field.
	 */
	private static long start(DynamicObject execution) {
		JobEngine.submit(new DataCopyJob(execution.getString("number"), false, execution.getLong("id"), true,
				execution.getLong("job_mutex")));
		return execution.getLong("id");
	}

	/**
	 * For example, {"code":"A01"} becomes
	 * {"$is_filter":true,"$filter_items":[{"filter_column":"code","filter_compare":"=","filter_value":"A01"}]}.
	 * An empty param gives an empty item list.
	 */
	private static Map<String, Object> toFilter(Map<String, Object> param) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Map.Entry<String, Object> e : param.entrySet()) {
			Map<String, Object> item = new HashMap<>();
			item.put("filter_column", e.getKey());
			item.put("filter_compare", "=");
			item.put("filter_value", e.getValue());
			items.add(item);
		}
		Map<String, Object> filter = new HashMap<>();
		filter.put("$is_filter", true);
		filter.put("$filter_items", items);
		return filter;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(List<?> data) {
		List<Map<String, Object>> rows = new ArrayList<>(data.size());
		for (Object row : data) {
			if (!(row instanceof Map)) {
				throw new IscBizException(String.format(ResManager.loadKDString("推送的数据应为对象，而不是：%s",
						"DataCopyOpenApi_1", "isc-iscb-platform-core"), row));
			}
			rows.add((Map<String, Object>) row);
		}
		return rows;
	}
}
