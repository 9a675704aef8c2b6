/*
 * Searches the pre-publish scripts of bill data publishing. Each t_iscb_mq_bill_data_pub row
 * becomes a SearchItem keyed by fid, and its fformat_script_tag column is checked for the keyword.
 * MQPublisherSearcher uses the same column name with a different table and label.
 */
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

public class MQBillDataPubSearcher implements ContentSearcher {
	
	private Map<String, String> fieldMap;
	private ResourceType resourceType;
	
	public MQBillDataPubSearcher(ResourceType resourceType) {
		this.resourceType = resourceType;
		this.fieldMap = new HashMap<String, String>(16);
		// The key must equal the column read in getQuerySql and convert.
		fieldMap.put("fformat_script_tag", 
				ResManager.loadKDString("数据发布前处理脚本", "MQBillDataPubSearcher_1", "isc-iscb-platform-core"));
	}
	
	@Override
	public SearchItem convert(DataRow data, String keyword) {
		// getQuerySql must select fid, since it becomes the item's resource id.
		long fid = D.l(data.get("fid"));
		SearchItem searchItem = new SearchItem(resourceType, fid, keyword);
		searchItem.addLocation(data, "fformat_script_tag");
		return searchItem;
	}

	@Override
	public String getQuerySql() {
		return "select fid,fnumber,fformat_script_tag from t_iscb_mq_bill_data_pub";
	}

	@Override
	public Map<String, String> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}
}
