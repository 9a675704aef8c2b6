/*
 * Turns each row of the API-script query into a SearchItem for a keyword search. convert looks for
 * match locations in two places: the script's input default values, which a second query fetches
 * by the script's fid, and the row's own script tag column. getFieldMap gives the localized labels
 * for both columns.
 */
package kd.isc.iscb.platform.core.content.searcher;

import java.sql.Types;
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

public class ScriptApiSearcher implements ContentSearcher {
    private static final String QUERY_INPUT_DEFAULT_VALUE = "select fdefault_value from t_iscb_apic_script_input where fid = ?";
    /**
     * Maps each column name to its localized display label; it is filled only in the constructor.
     */
    private Map<String, String> fieldMap;

    public ScriptApiSearcher(ResourceType resourceType) {
        this.resourceType = resourceType;
        fieldMap = new HashMap<>(16);

        fieldMap.put("fscript_tag_tag", ResManager.loadKDString("API调用脚本", "ScriptApiSearcher_0", "isc-iscb-platform-core"));
        fieldMap.put("fdefault_value", ResManager.loadKDString("输入默认值", "ScriptApiSearcher_1", "isc-iscb-platform-core"));
    }

    private ResourceType resourceType;

    @Override
    public SearchItem convert(DataRow data, String keyword) {
        long fid = D.l(data.get("fid"));
        SearchItem searchItem = new SearchItem(resourceType, fid, keyword);

        searchInputDefault(searchItem);

        searchItem.addLocation(data, "fscript_tag_tag");

        return searchItem;
    }

    private void searchInputDefault(SearchItem searchItem) {
        // The item's resource id (the script's fid) is bound as a BIGINT parameter. Rows are
        // scanned until addLocation returns true, and the remaining input rows are not examined
        // after that.
        List<DataRow> list = SearchUtil.query(QUERY_INPUT_DEFAULT_VALUE, Collections.singletonList(searchItem.getResourceId()), Collections.singletonList(Types.BIGINT));
        for (DataRow row : list) {
            if (searchItem.addLocation(row, "fdefault_value")) {
                break;
            }
        }
    }

    @Override
    public String getQuerySql() {
        return "select fid,fnumber,fscript_tag_tag from t_iscb_apic_script";
    }

    @Override
    public Map<String, String> getFieldMap() {
        return Collections.unmodifiableMap(fieldMap);
    }

}
