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

public class ValueConversionRuleSearcher implements ContentSearcher {

	private Map<String, String> fieldMap;
	private ResourceType resourceType;

	public ValueConversionRuleSearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(16);
		fieldMap.put("fdefault_value", ResManager.loadKDString("默认值", "ValueConversionRuleSearcher_1", "isc-iscb-platform-core"));
	}

	@Override
	public SearchItem convert(DataRow data, String keyword) {
		long fid = D.l(data.get("fid"));
		SearchItem searchItem = new SearchItem(resourceType, fid, keyword);
		searchItem.addLocation(data, "fdefault_value");
		return searchItem;
	}

	@Override
	public String getQuerySql() {
		return "select fid,fnumber,fdefault_value from t_isc_value_conver_rule";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}
}
