/*
 * Contract for one kind of resource in the content search: the SQL that fetches its rows, the
 * searched fields with their display names, and the conversion of a row into a SearchItem.
 */
package kd.isc.iscb.platform.core.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * 一类资源的内容检索：查询资源的脚本和默认值，检查其中是否包含关键词
 */
public interface ContentSearcher {

	/**
	 * Turns one queried row into a search result for the keyword.
	 */
	SearchItem convert(DataRow data, String keyword);

	/** 查询资源的 SQL，包含 fid、fnumber 及要检索的字段 */
	String getQuerySql();

	/** 字段 -&gt; 字段名称 */
	Map<String, String> getFieldMap();

	/** 命中位置的描述：命中字段的名称 */
	default String makeLocationDesc(List<Map<String, Object>> locations) {
		// Field names are joined by commas in location order, e.g. two hits give A,B, and an empty
		// list gives an empty string.
		List<String> names = new ArrayList<String>(locations.size());
		for (Map<String, Object> location : locations) {
			names.add(D.s(location.get("fieldName")));
		}
		return String.join(",", names);
	}
}
