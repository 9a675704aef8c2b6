/*
 * Searches the default values of external API inputs. Rows of t_iscb_external_api give only fid
 * and fnumber. convert builds a SearchItem from fid, and searchInputDefault queries
 * t_iscb_external_api_in for the input rows with that fid and checks each fdefault_value.
 * getFieldMap gives that column's label.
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

public class ExternalApiSearcher implements ContentSearcher {

	/**
	 * Bound with the parent fid, so it returns every input row of one API, which may be none.
	 */
	private static final String QUERY_INPUT_DEFAULT_VALUE = "select fdefault_value from t_iscb_external_api_in where fid = ?";
	
	private Map<String, String> fieldMap;
	private ResourceType resourceType;
	
	public ExternalApiSearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(16);
		fieldMap.put("fdefault_value", 
				ResManager.loadKDString("输入默认值", "ScriptApiSearcher_1", "isc-iscb-platform-core"));
	}
	
	@Override
	public SearchItem convert(DataRow data, String keyword) {
		long fid = D.l(data.get("fid"));
		SearchItem searchItem = new SearchItem(resourceType, fid, keyword);
		searchInputDefault(searchItem);
		return searchItem;
	}

	private void searchInputDefault(SearchItem searchItem) {
		List<DataRow> list = SearchUtil.query(QUERY_INPUT_DEFAULT_VALUE, 
				Collections.singletonList(searchItem.getResourceId()),
				Collections.singletonList(-5));
		// An empty list leaves the SearchItem with nothing added; otherwise the loop stops at the
		// first row for which addLocation returns true.
		for (DataRow row : list) {
			if(searchItem.addLocation(row, "fdefault_value")) {
				break;
			}
		}
	}

	@Override
	public String getQuerySql() {
		return "select fid,fnumber from t_iscb_external_api";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}
}
