package kd.isc.iscb.platform.core.content.searcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.content.ContentSearcher;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

public class DataCopySearcher implements ContentSearcher {

	private Map<String, String> fieldMap;
	private ResourceType resourceType;

	public DataCopySearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(16);
		fieldMap.put("fscript_tag", ResManager.loadKDString("脚本", "DataCopySearcher_1", "isc-iscb-platform-core"));
	}

	@Override
	public SearchItem convert(DataRow data, String keyword) {
		long fid = D.l(data.get("fid"));
		SearchItem searchItem = new SearchItem(resourceType, fid, keyword);
		searchItem.addLocation(data, "fscript_tag");
		return searchItem;
	}

	@Override
	public String getQuerySql() {
		return "select fid,fnumber,fscript_tag from t_isc_data_copy";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}
}
