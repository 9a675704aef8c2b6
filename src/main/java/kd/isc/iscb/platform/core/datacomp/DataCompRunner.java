/*
 * Compares the source and target of a data copy scheme and can repair the differences. run follows
 * the execution to its comparison, trigger and scheme, reads the source rows filtered by the
 * comparison's filters, and finds each row's target through DataCopyRunner.findTarget. The ids of
 * missing or stale rows are gathered in one list, and compensate later uses that list to start one
 * data copy task per id. All counts go to the shared Counter in param.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;

/**
 * 执行一次数据对比：按对比方案的过滤条件读取启动方案的源数据，用集成方案中标为关键字的映射查找目标数据，
 * 统计目标缺失、未更新（判断表达式以 src、tar 求值为假，没有表达式时映射字段的值不同）的行；
 * 需要补偿时，对这些行逐行执行一次数据集成。
 */
public class DataCompRunner {
	private final DataCompParam param;

	public DataCompRunner(DynamicObject execution) {
		this.param = new DataCompParam(execution);
	}

	public DataCompParam getParam() {
		return param;
	}

	public void run() {
		DynamicObject comp = param.getExecution().getDynamicObject("data_comp");
		DynamicObject trigger = comp.getDynamicObject("data_copy_trigger");
		DynamicObject scheme = trigger.getDynamicObject("data_copy");
		List<DynamicObject> mapping = new ArrayList<DynamicObject>();
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (DynamicObject m : scheme.getDynamicObjectCollection("mapping")) {
			// Target columns that contain a dot, e.g. a.b, are left out of both the comparison and
			// the source fields to read.
			if (m.getString("tar_column").indexOf('.') < 0) {
				mapping.add(m);
				requires.put(m.getString("src_column"), 1);
			}
		}
		EntityType target = EntityMetadataCache
				.getDataEntityType(scheme.getDynamicObject("target_schema").getString("full_name"));
		String tsExpr = D.s(comp.get("ts_expr"));
		// Without ts_expr, isUpToDate compares each mapped field one by one instead.
		Script ts = tsExpr == null ? null : Script.compile(tsExpr);
		Counter counter = param.getCounter();
		List<Object> stale = new ArrayList<Object>();
		try (ObjectReader<Map<String, Object>> reader = RetrieveData.get(
				scheme.getDynamicObject("source_schema").getString("full_name"), requires, getFilters(comp), null)) {
			// read returns null at the end; try-with-resources closes the reader even when a
			// cancel is thrown.
			for (Map<String, Object> src = reader.read(); src != null; src = reader.read()) {
				// Cancellation is checked for every row, and TaskCancelException is rethrown below
				// so it is never counted as a row failure.
				SignalManager.checkCancelSignal();
				counter.addTotal_count();
				try {
					DynamicObject tar = DataCopyRunner.findTarget(src, mapping, target);
					// A missing target is counted as not existing rather than as a success, and
					// its id is queued for compensation.
					if (tar == null) {
						counter.addNot_exist_count();
						stale.add(src.get("id"));
						continue;
					}
					// success_count counts every target that was found, including those later
					// found to be stale.
					counter.addSuccess_count();
					if (!isUpToDate(src, tar, mapping, target, ts)) {
						counter.addNot_update_count();
						stale.add(src.get("id"));
					}
				} catch (TaskCancelException e) {
					throw e;
				} catch (RuntimeException e) {
					// A failing row is counted and logged, and the scan goes on with the next row.
					counter.addFailed_count();
					DataCompTask.saveErrorLog(param, e, src.get("id"), null, src, null);
				}
			}
		}
		// Compensation starts only after the whole scan has finished and the reader is closed.
		if (param.isFlag()) {
			compensate(trigger, stale);
		}
	}

	private static List<Map<String, Object>> getFilters(DynamicObject comp) {
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>();
		for (DynamicObject f : comp.getDynamicObjectCollection("filters")) {
			filters.add(filter(f.getString("filter_column"), D.s(f.get("filter_compare")), f.get("filter_value_fixed")));
		}
		return filters;
	}

	private static Map<String, Object> filter(String column, String compare, Object value) {
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("filter_column", column);
		filter.put("filter_compare", compare == null ? "=" : compare);
		filter.put("filter_value", value);
		return filter;
	}

	private static boolean isUpToDate(Map<String, Object> src, DynamicObject tar, List<DynamicObject> mapping,
			EntityType target, Script ts) {
		// The expression sees src as the source row and tar as a map holding only the mapped
		// target columns; D.x turns its result into a boolean.
		if (ts != null) {
			Map<String, Object> tarMap = new HashMap<String, Object>();
			for (DynamicObject m : mapping) {
				tarMap.put(m.getString("tar_column"), tar.get(m.getString("tar_column")));
			}
			Map<String, Object> vars = new HashMap<String, Object>();
			vars.put("src", src);
			vars.put("tar", tarMap);
			return D.x(ts.eval(vars));
		}
		for (DynamicObject m : mapping) {
			String column = m.getString("tar_column");
			// Each source value is first cast to the type of its target column, so the two sides
			// are compared by the target's rules; the first difference returns false.
			Object expected = RetrieveData.cast(target, column, src.get(m.getString("src_column")));
			if (!isSame(expected, tar.get(column))) {
				return false;
			}
		}
		return true;
	}

	/** 按目标字段的类型比较：小数按数值，其它按文本 */
	private static boolean isSame(Object expected, Object actual) {
		// Decimals are compared by value, so 1.50 equals 1.5; a null expected value falls through
		// to the text comparison.
		if (actual instanceof BigDecimal && expected != null) {
			return new BigDecimal(expected.toString()).compareTo((BigDecimal) actual) == 0;
		}
		return Objects.equals(D.s(expected), D.s(actual));
	}

	/** 对缺失、未更新的源数据逐行执行数据集成 */
	private void compensate(DynamicObject trigger, List<Object> ids) {
		Counter counter = param.getCounter();
		for (Object id : ids) {
			SignalManager.checkCancelSignal();
			counter.addSyn_total_count();
			Map<String, Object> data = new HashMap<String, Object>();
			// Each data copy is limited to one source row by a filter of id = value.
			data.put("$is_filter", true);
			data.put("$filter_items", Collections.singletonList(filter("id", "=", id)));
			try {
				// Each id runs in its own task; a failure is counted and logged, and the next id
				// still runs.
				DataCopyTask.execute(DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.AUTO_COM,
						null, null));
				counter.addSyn_suc_count();
			} catch (TaskCancelException e) {
				throw e;
			} catch (RuntimeException e) {
				counter.addSyn_err_count();
				DataCompTask.saveErrorLog(param, e, id, null, null, null);
			}
		}
	}
}
