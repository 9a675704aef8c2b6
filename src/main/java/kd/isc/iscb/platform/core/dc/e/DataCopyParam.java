/*
 * Gathers the inputs of one execution from its record: the trigger, the scheme, and the data_tag
 * JSON parsed into a data map, together with a fresh counter and the debug lines. The data map is
 * either the filter form, flagged by $is_filter with $filter_items, or a pushed row; getFilters
 * and getPushedDataLock branch on which form it is. Entry table schemas and the source connection
 * are created on first use and cached. DataCopyRunner releases the connection through
 * closeSourceConnection when it finishes.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Triple;

/**
 * 一次数据集成执行的参数：执行结果、启动方案、集成方案、源数据（过滤条件或推送的数据）以及计数
 */
public class DataCopyParam implements DataCopyProvider {
	private final DynamicObject execution;
	private final DynamicObject trigger;
	private final DynamicObject scheme;
	private final Map<String, Object> data;
	/**
	 * Each parameter object owns a new counter, so counts start at zero for every runner.
	 */
	private final Counter counter = new Counter();
	private final Map<String, String> debugLines = new LinkedHashMap<String, String>();
	private Map<String, Triple<Schema, String, String>> entryTables;
	private JdbcConnectionWrapper sourceConnection;

	public DataCopyParam(DynamicObject execution) {
		this.execution = execution;
		this.trigger = execution.getDynamicObject("data_copy_trigger");
		this.scheme = execution.getDynamicObject("data_copy_schama");
		Map<String, Object> map = Json.toObject(execution.getString("data_tag"));
		// A missing data_tag gives an empty map, which means no pushed-data lock and an empty
		// filter list.
		this.data = map == null ? Collections.<String, Object>emptyMap() : map;
	}

	public DynamicObject getExecution() {
		return execution;
	}

	@Override
	public DynamicObject getScheme() {
		return scheme;
	}

	public Counter getCounter() {
		return counter;
	}

	Map<String, String> getDebugLines() {
		return debugLines;
	}

	public int getRetryCount() {
		return scheme.getInt("retry_count");
	}

	/** 各次重试的间隔（分钟），默认 1 分钟 */
	public int[] getRetryIntervals() {
		// For example, "1, 5,10" yields [1, 5, 10], and a missing value yields [1].
		String s = D.s(scheme.get("retry_intervals"));
		String[] items = s == null ? new String[] { "1" } : s.split(",");
		int[] intervals = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			intervals[i] = D.i(items[i].trim());
		}
		return intervals;
	}

	/** 启动方案的互斥标识：互斥的执行不同时进行 */
	public String getMutex() {
		return D.s(trigger.get("mutex"));
	}

	/** 推送数据触发的执行：同一数据的执行不同时进行 */
	public String getPushedDataLock() {
		// Filter-form data and empty data have no lock. For a pushed row {"id":42,...} the lock is
		// "/isc/iscb/data_copy/pushed/42", and a pushed row without an id gives null.
		return D.x(data.get("$is_filter")) || data.isEmpty() ? null : getPushedDataLock(data);
	}

	public static String getPushedDataLock(Object pushedData) {
		// A value that is not a Map is used as the id itself, so 42 gives the same lock key as
		// {"id":42}.
		Object id = pushedData instanceof Map ? ((Map<?, ?>) pushedData).get("id") : pushedData;
		return id == null ? null : "/isc/iscb/data_copy/pushed/" + id;
	}

	/** 源数据的过滤条件：过滤条件，或推送数据的主键，或全部数据 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getFilters() {
		if (D.x(data.get("$is_filter"))) {
			// The stored item list is returned as it is, with the unchecked cast resting on the
			// shape written in the filter form.
			return (List<Map<String, Object>>) data.get("$filter_items");
		}
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>();
		// A pushed row with an id becomes a single equality filter on the source primary key.
		// Otherwise the list stays empty.
		if (getPushedDataLock() != null) {
			Map<String, Object> filter = new HashMap<String, Object>();
			filter.put("filter_column", getSourcePrimaryKey());
			filter.put("filter_compare", "=");
			filter.put("filter_value", data.get("id"));
			filters.add(filter);
		}
		return filters;
	}

	public String getSourceEntity() {
		return getSourceSchema().getString("full_name");
	}

	public String getTargetEntity() {
		return scheme.getDynamicObject("target_schema").getString("full_name");
	}

	@Override
	public String getSourcePrimaryKey() {
		return MetaUtil.getPrimaryKey(getSourceSchema());
	}

	@Override
	public DynamicObject getSourceSchema() {
		return scheme.getDynamicObject("source_schema");
	}

	@Override
	public Map<String, Triple<Schema, String, String>> getSourceEntryTables() {
		// Built once per parameter object. Each Schema.of call reads table metadata through the
		// source connection, so the first call opens that connection.
		if (entryTables == null) {
			entryTables = new LinkedHashMap<String, Triple<Schema, String, String>>();
			for (DynamicObject row : scheme.getDynamicObjectCollection("entry_tables")) {
				Schema table = Schema.of(getSourceConnection().getConnection(), row.getString("table_name"));
				// The triple holds the table schema, the master field linking to the main table,
				// and the optional order_by.
				entryTables.put(row.getString("entry_key"),
						new Triple<Schema, String, String>(table, row.getString("master_field"), D.s(row.get("order_by"))));
			}
		}
		return entryTables;
	}

	/** 源系统（本系统）的数据库连接，执行结束时关闭 */
	@Override
	public JdbcConnectionWrapper getSourceConnection() {
		if (sourceConnection == null) {
			sourceConnection = new JdbcConnectionWrapper(null, TX.getConnection("ISCB", true));
		}
		return sourceConnection;
	}

	/**
	 * Clearing the field makes a later getSourceConnection open a new connection instead of
	 * reusing a closed one.
	 */
	void closeSourceConnection() {
		if (sourceConnection != null) {
			sourceConnection.close();
			sourceConnection = null;
		}
	}
}
