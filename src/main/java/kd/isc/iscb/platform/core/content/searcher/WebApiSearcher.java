/*
 * Turns each row of the web API query into a SearchItem for a keyword search. convert looks up the
 * API's default values for URL parameters, request headers and request body, in that order. Each
 * lookup queries its own table, keyed by the API's fid. convert then checks the invoke script tag
 * column of the row itself. getFieldMap gives the localized label for each of the four columns
 * that are passed to addLocation.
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

public class WebApiSearcher implements ContentSearcher {
    private static final String URL_DEFAULT_VALUE = "select furl_param_value from t_iscb_web_url_params where fid = ?";
    private static final String HEAD_DEFAULT_VALUE = "select freq_h_param_value from t_iscb_web_req_header where fid = ?";
    private static final String BODY_DEFAULT_VALUE = "select freq_b_param_value from t_iscb_web_req_body where fid = ?";
    private ResourceType resourceType;
    /**
     * Maps each column name to its localized display label; it is filled only in the constructor,
     * and each key is one of the columns passed to addLocation.
     */
    private Map<String, String> fieldMap;

    public WebApiSearcher(ResourceType resourceType) {
        this.resourceType = resourceType;
        this.fieldMap = new HashMap<>(16);

        fieldMap.put("finvoke_script_tag", ResManager.loadKDString("请求脚本", "WebApiSearcher_0", "isc-iscb-platform-core"));
        fieldMap.put("furl_param_value", ResManager.loadKDString("url参数默认值", "WebApiSearcher_1", "isc-iscb-platform-core"));
        fieldMap.put("freq_h_param_value", ResManager.loadKDString("请求头参数默认值", "WebApiSearcher_2", "isc-iscb-platform-core"));
        fieldMap.put("freq_b_param_value", ResManager.loadKDString("请求体参数默认值", "WebApiSearcher_3", "isc-iscb-platform-core"));
    }

    @Override
    public SearchItem convert(DataRow data, String keyword) {
        long fid = D.l(data.get("fid"));

        SearchItem searchItem = new SearchItem(resourceType, fid, keyword);

        // Each of the three default-value lookups runs its own query, so converting one row issues
        // three extra queries.
        searchUrlDefault(searchItem);

        searchHeadDefault(searchItem);

        searchBodyDefault(searchItem);

        searchItem.addLocation(data, "finvoke_script_tag");

        return searchItem;
    }

    private void searchBodyDefault(SearchItem searchItem) {
        // This follows the same pattern as the URL and header lookups: the fid is bound as BIGINT
        // and rows are scanned until addLocation returns true, so the remaining body parameters
        // are skipped.
        List<DataRow> list = SearchUtil.query(BODY_DEFAULT_VALUE, Collections.singletonList(searchItem.getResourceId()), Collections.singletonList(Types.BIGINT));
        for (DataRow row : list) {
            if (searchItem.addLocation(row, "freq_b_param_value")) {
                break;
            }
        }
    }

    private void searchHeadDefault(SearchItem searchItem) {
        List<DataRow> list = SearchUtil.query(HEAD_DEFAULT_VALUE, Collections.singletonList(searchItem.getResourceId()), Collections.singletonList(Types.BIGINT));
        for (DataRow row : list) {
            if (searchItem.addLocation(row, "freq_h_param_value")) {
                break;
            }
        }
    }

    private void searchUrlDefault(SearchItem searchItem) {
        List<DataRow> list = SearchUtil.query(URL_DEFAULT_VALUE, Collections.singletonList(searchItem.getResourceId()), Collections.singletonList(Types.BIGINT));
        for (DataRow row : list) {
            if (searchItem.addLocation(row, "furl_param_value")) {
                break;
            }
        }
    }

    @Override
    public String getQuerySql() {
        // convert reads fid and finvoke_script_tag; fnumber is selected but not read in this
        // class.
        return "select fid,fnumber,finvoke_script_tag from t_iscb_apic_webapi";
    }

    @Override
    public Map<String, String> getFieldMap() {
        return Collections.unmodifiableMap(fieldMap);
    }

}
