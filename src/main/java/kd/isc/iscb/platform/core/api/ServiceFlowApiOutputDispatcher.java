/*
 * Serves the result-query side of service-flow APIs: given a process instance id in the body, it
 * returns that instance's state plus its most recent process log rows. doCustomService rejects an
 * empty body or a body without id. handle then applies the same API execute permission check as
 * ServiceFlowApiDispatcher before reading anything. Log rows are fetched newest first, with a
 * bounded count, and converted to maps.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowApiOutputDispatcher implements IBillWebApiPlugin {

    public static ApiResult handle(final Map<String, Object> data) {
        ApiResult permResult = UserPermissionUtil.checkAPIPermByParam("isc_apic_by_sf", UserPermissionUtil.API_EXECUTE_PERMITEM);
        if (!permResult.getSuccess()) {
            return permResult;
        }

        // Conversion or lookup failures are caught and returned as an error result rather than
        // thrown.
        try {
            final long procInstId = D.l(data.get("id"));
            final int limit = D.i(data.get("limit"));
            Map<String, Object> hashMap = ServiceFlowHelper.getState(procInstId);
            // Only the "log" list from queryServiceFlowLogs is merged into the state map returned
            // by getState.
            hashMap.put("log", queryServiceFlowLogs(procInstId, limit).get("log"));
            return ApiResult.success(hashMap);
        } catch (Exception e) {
            return IscApiResult.ex(e);
        }
    }

    public static Map<String, Object> queryServiceFlowLogs(long procInstId, int limit) {
        Map<String, Object> result = new HashMap<String, Object>(1);
        List<Map<String, Object>> list = getLogList(procInstId, limit);
        result.put("log", list);
        return result;
    }

    private static List<Map<String, Object>> getLogList(long procInstId, int limit) {
        QFilter filter = new QFilter("proc_inst", "=", procInstId);

        // Rows are ordered newest first, and the count is clamped to 1..100. For example, a limit
        // of 0 or below gives 1, and 250 gives 100.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("isc_sf_proc_log", new QFilter[] {filter}, "created_time desc", limit <= 0 ? 1 : Math.min(limit, 100));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // When no key matches, nothing is loaded and an empty list is returned.
        if (!pks.isEmpty()) {
            DynamicObject[] logs = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("isc_sf_proc_log"));

            for (DynamicObject log : logs) {
                list.add(DynamicObjectUtil.object2Map(log));
            }
        }
        return list;
    }

    @Override
    public String getVersion() {
        return "1.1";
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> data = ctx.getData();
        checkDataEmpty(data);
        checkIdExisted(data);
        return handle(data);
    }

    /**
     * null and an empty map are both rejected, so handle can always read from data.
     */
    public void checkDataEmpty(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("输入参数不能为空。", "ServiceFlowApiOutputDispatcher_0", "isc-iscb-platform-core"));
        }
    }

    private void checkIdExisted(Map<String, Object> data) {
        if (data.get("id") == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("不正确的参数名，参数名必须包含id。", "ServiceFlowApiOutputDispatcher_1", "isc-iscb-platform-core"));
        }
    }
}
