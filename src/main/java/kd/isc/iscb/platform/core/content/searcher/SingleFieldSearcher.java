/*
 * Base class for searchers that look at one column of one table. It builds the query, a field map
 * with one entry, and the SearchItem for each row.
 */
package kd.isc.iscb.platform.core.content.searcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.content.ContentSearcher;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * 在资源表的一个字段中检索
 */
abstract class SingleFieldSearcher implements ContentSearcher {

	private final Map<String, String> fieldMap;
	private final ResourceType resourceType;
	private final String table;
	private final String field;

	SingleFieldSearcher(ResourceType resourceType, String table, String field, String fieldName) {
		this.resourceType = resourceType;
		this.table = table;
		this.field = field;
		this.fieldMap = new HashMap<String, String>(16);
		fieldMap.put(field, fieldName);
	}

	@Override
	public SearchItem convert(DataRow data, String keyword) {
		long fid = D.l(data.get("fid"));
		SearchItem searchItem = new SearchItem(resourceType, fid, keyword);
		// Only the single searched field is recorded as a location.
		searchItem.addLocation(data, field);
		return searchItem;
	}

	@Override
	public String getQuerySql() {
		// Selects fid, fnumber and the field from every row with no keyword filter, e.g. select
		// fid,fnumber,fscript_tag from t_isc_data_copy.
		return "select fid,fnumber," + field + " from " + table;
	}

	@Override
	public Map<String, String> getFieldMap() {
		// Callers get a read-only view, so the map cannot be changed from outside.
		return Collections.unmodifiableMap(fieldMap);
	}
}
