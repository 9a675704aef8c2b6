/*
 * Permission helpers for the integration APIs. checkAPIPermByParam reads the app parameter
 * isc_api_check_perm. A positive value enforces a per-user permission check that fails with code
 * 403. A value of 0 instead records each user/entity/item combination the first time it is used.
 * assignPermAndUpdate grants the proxy user of a config record the inner-dispatcher permission
 * item on isc_api_authentication. It then flags the record so the grant is not repeated.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;

public class UserPermissionUtil {

    /**
     * Permission item ids passed to PermissionServiceHelper. checkAPIPermByParam also compares
     * against them to pick the denial message.
     */
    public static final String API_EXECUTE_PERMITEM = "4TAR7QONT/3J";
    public static final String ISC_INNER_DISPATCHER = "4TASW06SC8=5";

    /**
     * Throws unless the current user's business apps include the app id that registerApiService
     * and DirectAssignDefaultPerm also use.
     */
    public static void checkUserPermission() {
        long userId = D.l(RequestContext.get().getUserId());
        List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
        if (!userBizApps.contains("TV3/VDJ86RC")) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("人员id为：%s 的用户不具备集成云业务操作权限！", "UserPermissionUtil_2", "isc-iscb-platform-core"), userId));
        }
    }

    public static ApiResult checkAPIPermByParam(String entity, String permItemID) {
        AppParam appParam = AppParameterServiceHelper.getAppParam();
        // 检查启用情况
        int isApiPermission = D.i(SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isc_api_check_perm"));
        // Only positive values enforce the check and only 0 writes the log, so a negative value
        // does neither.
        if (isApiPermission > 0) {
            long currUserId = RequestContext.get().getCurrUserId();
            // 检查当前用户权限
            boolean isPermission = PermissionServiceHelper.checkPermission(currUserId, "iscb", entity, permItemID);
            if (!isPermission) {
                String kds;
                if (API_EXECUTE_PERMITEM.equals(permItemID)) {
                    kds = ResManager.loadKDString("用户%1$s没有对应实体元数据%2$s的“集成云API调用“权限，请联系管理员进行授权。", "UserPermissionUtil_1", "isc-iscb-platform-core");
                } else if (ISC_INNER_DISPATCHER.equals(permItemID)) {
                    kds = ResManager.loadKDString("用户%1$s没有对应实体元数据%2$s的“集成云内部访问“权限，请联系管理员进行授权。", "UserPermissionUtil_4", "isc-iscb-platform-core");
                } else {
                    kds = ResManager.loadKDString("用户%1$s没有对应实体元数据%2$s的访问权限", "UserPermissionUtil_3", "isc-iscb-platform-core");
                }

                // The message is filled with the user name and the entity's display name and
                // returned as a failure with code "403".
                return ApiResult.fail(String.format(kds, RequestContext.get().getUserName(), EntityMetadataCache.getDataEntityType(entity).getDisplayName()), "403");
            }
        }
        if (isApiPermission == 0) {
            // 记录日志
            saveApiPermLog(entity, permItemID);
        }
        return ApiResult.success(null);
    }

    /**
     * Keeps at most one row per user, entity and permission item by checking for an existing row
     * before inserting.
     */
    private static void saveApiPermLog(String entity, String permItemID) {
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("creator", "=", currUserId).and("type", "=", entity)
                .and("permitemid", "=", permItemID);
        if (!QueryServiceHelper.exists("isc_api_perm_log", new QFilter[] {qFilter})) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("isc_api_perm_log");
            object.set("type", entity);
            object.set("creator", RequestContext.get().getCurrUserId());
            object.set("permitemid", permItemID);
            object.set("created_time", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    public static void assignPermAndUpdate(DynamicObject cfg) {
        // Skipped when the record is already flagged or has no proxy user. The flag is saved only
        // after a successful grant, so a failed grant is tried again on the next call.
        if (!D.x(cfg.get("has_assign_perm")) && cfg.get("ierp_proxy_user") != null) {
            if (assignPerm(cfg)) {
                cfg.set("has_assign_perm", 1);
                SaveServiceHelper.update(cfg);
            }
        }
    }

    private static boolean assignPerm(DynamicObject cfg) {
        DynamicObject proxyUser = cfg.getDynamicObject("ierp_proxy_user");
        long proxyUserId = D.l(proxyUser.getPkValue());
        // A user who already holds the item counts as success, and no grant is made.
        boolean permission = PermissionServiceHelper.checkPermission(proxyUserId, "iscb", "isc_api_authentication", UserPermissionUtil.ISC_INNER_DISPATCHER);
        if (!permission) {
            permission = DirectAssignDefaultPerm(proxyUserId);
        }
        return permission;
    }

    /**
     * Builds the nested map app id → entity → permission items and grants directly on the root
     * organization, without subordinate organizations. addOrRemove true means the item is added.
     */
    private static boolean DirectAssignDefaultPerm(Long userId) {
        List<String> innerDispatcher = new ArrayList<String>(1);
        innerDispatcher.add(UserPermissionUtil.ISC_INNER_DISPATCHER);
        Map<String, List<String>> map = new HashMap<String, List<String>>(1);
        map.put("isc_api_authentication", innerDispatcher);
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<String, Map<String, List<String>>>(1);
        appEntityPermItemMap.put("TV3/VDJ86RC", map);
        String dimType = "DIM_ORG";
        Long dimObjId = OrgUnitServiceHelper.getRootOrgId();
        boolean addOrRemove = true;
        boolean isIncludeSub = false;
        return PermissionServiceHelper.userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
    }
}
