/*
 * Searches export file definitions. convert checks the fsrc_retrieve_script_tag column of the
 * t_iscb_export_file row, then searchSrcFilter queries t_iscb_export_file_filter for rows with the
 * same fid and checks their fvalue_fixed values. Both columns have labels in fieldMap, and the
 * fixed-value label is loaded under the DataCompSearcher_1 key.
 */
package kd.isc.iscb.platform.core.content.searcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ContentSearcher;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.platform.core.content.SearchUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

public class ExportFileSearcher implements ContentSearcher {
	
	private static final String SRC_FILTER_VALUE = "select fvalue_fixed from t_iscb_export_file_filter where fid = ?";
	
	private Map<String, String> fieldMap;
	private ResourceType resourceType;
	
	public ExportFileSearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(16);
		fieldMap.put("fvalue_fixed", 
				ResManager.loadKDString("固定比较值", "DataCompSearcher_1", "isc-iscb-platform-core"));
		fieldMap.put("fsrc_retrieve_script_tag", 
				ResManager.loadKDString("导出数据获取脚本", "ExportFileTriggerSearcher_1", "isc-iscb-platform-core"));
	}

	@Override
	public SearchItem convert(DataRow data, String keyword) {
		long fid = D.l(data.get("fid"));
		SearchItem searchItem = new SearchItem(resourceType, fid, keyword);
		searchItem.addLocation(data, "fsrc_retrieve_script_tag");
		// Runs after the main column check and takes the id stored in the SearchItem, so it needs
		// nothing more from the row.
		searchSrcFilter(searchItem);
		return searchItem;
	}

	private void searchSrcFilter(SearchItem searchItem) {
		List<DataRow> list = SearchUtil.query(SRC_FILTER_VALUE, Collections.singletonList(searchItem.getResourceId()),
				Collections.singletonList(-5));
		for (DataRow row : list) {
			// Stops at the first filter row for which addLocation returns true, so the remaining
			// rows are skipped.
			if (searchItem.addLocation(row, "fvalue_fixed")) {
				break;
			}
		}
	}

	@Override
	public String getQuerySql() {
		return "select fid,fnumber,fsrc_retrieve_script_tag from t_iscb_export_file";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}
	
}
